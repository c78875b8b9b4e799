/*
 * Editable list of all affirmation texts: items can be added, edited in AffirmationEditDialog,
 * deleted and dragged into a new order. onResume loads the list through a chain started with Observable.fromCallable
 * and hands it to DragSortAdapter, onPause writes the list order back as sort indexes, edits and
 * deletes run on new threads, and order saves and loads run in turn on one shared thread. The add button stays hidden while a load or insert
 * is pending and reappears after a 500 ms delay. Every Disposable received in an Observer callback is added to
 * disposables, which onDestroy disposes.
 */
package affirmation.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.database.MoodDatabaseHelper;

import info.cyvatix.cyvatix.R;

import itemtouch.AffirmationTouchCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AffirmationTextsFragment extends Fragment implements DragSortAdapter.DragListener,
                                                                  AffirmationEditDialog.AffirmationEditListener
{

    /**
     * Created in onViewCreated; onStartDrag hands view holders to it to begin a drag.
     */
    private ItemTouchHelper touchHelper;

    private final String screenName = "AffirmationTexts";

    private LinearLayoutManager layoutManager;

    private FloatingActionButton addButton;

    private CircularProgressIndicator progressIndicator;

    /**
     * The list shown by the adapter; saveOrder writes its current order as the new sort order, and
     * onAffirmationsLoaded replaces it with each loaded list.
     */
    public List affirmations;

    private DragSortAdapter adapter;

    private RecyclerView textList;

    private CompositeDisposable disposables;

    private View rootView;

    /**
     * Hides the add button so no second insert can start before it reappears; the new id reaches
     * onAffirmationInserted through onNext.
     */
    private void addAffirmation()
    {
        addButton.setVisibility(View.INVISIBLE);

        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

        Observable.fromCallable(() -> insertAffirmation(moodDatabaseHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete()
                    {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable)
                    {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Object id)
                    {
                        onAffirmationInserted((Integer) id);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        onAffirmationInserted(null);
                    }
                });
    }

    /**
     * The index is taken before removal so notifyItemRemoved gets the old position.
     * AffirmationItem does not override equals, so indexOf and remove match this exact instance;
     * the database delete then runs on a new thread.
     */
    @Override
    public void onDelete(AffirmationItem affirmation)
    {
        int position = affirmations.indexOf(affirmation);

        affirmations.remove(affirmation);

        adapter.notifyItemRemoved(position);

        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                moodDatabaseHelper.deleteAffirmation(affirmation.getAffirmationId(), 0);
            }
        };

        Thread deleteThread = new Thread(deleteRunnable);
        deleteThread.start();
    }

    @Override
    public void onStartDrag(DragSortAdapter.DragViewHolder viewHolder)
    {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Looks up the clicked instance by identity and opens the edit dialog for that position.
     */
    @Override
    public void onItemClicked(AffirmationItem item)
    {
        int position = affirmations.indexOf(item);

        openEditDialog(position);
    }

    /**
     * Updates the text in memory and refreshes that row first, then writes the new text to the
     * database on a new thread.
     */
    @Override
    public void onSave(AffirmationItem affirmation, String text)
    {
        int position = affirmations.indexOf(affirmation);

        affirmation.setText(text);

        adapter.notifyItemChanged(position);

        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                moodDatabaseHelper.updateAffirmation(affirmation.getAffirmationId(), text, 0);
            }
        };

        Thread saveThread = new Thread(saveRunnable);
        saveThread.start();
    }

    private void openEditDialog(int position)
    {
        AffirmationItem selectedAffirmation = (AffirmationItem) affirmations.get(position);
        AffirmationEditDialog dialog = new AffirmationEditDialog(selectedAffirmation, this);
        dialog.show(getChildFragmentManager(), "DialogAffirmationEditText");
    }

    /**
     * A null id adds nothing; otherwise the new empty item goes to index 0, the adapter is told
     * via insertAtTop, the list scrolls to the top and the edit dialog opens for it at position 0.
     * The progress indicator is hidden either way.
     */
    private void onAffirmationInserted(Integer affirmationId)
    {
        if(affirmationId != null)
        {
            AffirmationItem affirmation = new AffirmationItem();
            affirmation.setAffirmationId(affirmationId);

            affirmations.add(0, affirmation);
            adapter.insertAtTop();
            layoutManager = (LinearLayoutManager) textList.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);

            openEditDialog(0);
        }

        progressIndicator.setVisibility(View.GONE);

        // show the add button again after a short delay
        Completable.timer(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
             .subscribe(() -> showAddButton());
    }

    /**
     * requestLayout follows the visibility change so the root view is laid out again with the
     * button visible.
     */
    private void showAddButton()
    {
        addButton.setVisibility(View.VISIBLE);
        rootView.requestLayout();
    }

    /**
     * The spinner shown here is hidden by onAffirmationsLoaded once the list arrives through onNext.
     */
    private void loadAffirmations()
    {
        progressIndicator.setVisibility(View.VISIBLE);

        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

        Observable.fromCallable(() -> fetchAllAffirmations(moodDatabaseHelper))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete()
                    {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable)
                    {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Object models)
                    {
                        onAffirmationsLoaded((List) models);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        Log.e("AffirmationTexts", "Failed to load affirmations", e);
                        progressIndicator.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Returns the id of the new row, which onAffirmationInserted checks for null.
     */
    private static Integer insertAffirmation(MoodDatabaseHelper databaseHelper)
    {
        return databaseHelper.insertAffirmation(0);
    }

    private static List fetchAllAffirmations(MoodDatabaseHelper databaseHelper)
    {
        return databaseHelper.getAffirmations(0);
    }

    public AffirmationTextsFragment()
    {
    }

    public static AffirmationTextsFragment newInstance()
    {
        AffirmationTextsFragment fragment = new AffirmationTextsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the backing list; when the adapter exists and nothing was loaded, a blank item with
     * id 0 and empty text is added so one row shows. Like an insert, it ends with the delayed
     * reshow of the add button.
     */
    private void onAffirmationsLoaded(List loadedAffirmations)
    {
        affirmations = loadedAffirmations;

        if(adapter != null)
        {
            if (affirmations.isEmpty())
            {
                AffirmationItem blankItem = new AffirmationItem();
                affirmations.add(blankItem);
            }

            adapter.setItems(affirmations);
        }

        progressIndicator.setVisibility(View.GONE);

        Completable.timer(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe(() -> showAddButton());
    }

    /**
     * Builds two parallel lists of ids and their positions. Example: a list holding ids 7, 3 and 5
     * gives ids [7, 3, 5] and indexes [0, 1, 2]. Nothing is written when the list is empty.
     */
    private void saveOrder()
    {
        ArrayList ids = new ArrayList();
        ArrayList newOrderIndexes = new ArrayList();

        for(int i=0; i<affirmations.size();i++)
        {
            AffirmationItem item = (AffirmationItem) affirmations.get(i);
            ids.add(item.getAffirmationId());
            newOrderIndexes.add(i);
        }

        if(ids.size() > 0)
        {
            MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

            Runnable saveSortOrderRunnable = new Runnable() {
                @Override
                public void run() {
                    moodDatabaseHelper.updateAffirmationOrder(ids, newOrderIndexes, 0);
                }
            };

            Schedulers.single().scheduleDirect(saveSortOrderRunnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Created here, before onResume starts the first subscription that adds to it.
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_affirmation_settings_texts, container, false);


        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.cl_affirmation_settings_texts);
        // getLayoutTransition is used without a null check, so the layout must give this container
        // a layout transition; turning off parent animation keeps it from animating the ancestors.
        layout.getLayoutTransition().setAnimateParentHierarchy(false);

        // A fresh list is made for each view creation; the cast for DragSortAdapter relies on it
        // being an ArrayList.
        affirmations = new ArrayList();

        adapter = new DragSortAdapter((ArrayList) affirmations, this);

        textList = (RecyclerView) rootView.findViewById(R.id.rv_affirmation_settings_texts);
        textList.setAdapter(adapter);

        addButton = (FloatingActionButton) rootView.findViewById(R.id.fab_affirmation_settings_texts);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // addAffirmation also hides the button; this click adds the progress indicator,
                // which onAffirmationInserted hides.
                addAffirmation();

                progressIndicator.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.INVISIBLE);
            }
        });
        // Hidden until the first load finishes and the delayed reshow runs.
        addButton.setVisibility(View.INVISIBLE);

        progressIndicator = rootView.findViewById(R.id.pi_affirmation_settings_texts);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Set up in onViewCreated because textList only exists after onCreateView has returned.
        AffirmationTouchCallback touchHandler = new AffirmationTouchCallback(adapter, false, false);
        touchHelper = new ItemTouchHelper(touchHandler);

        touchHelper.attachToRecyclerView(textList);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(disposables!= null&&!disposables.isDisposed())
        {
            disposables.dispose();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on every pause stores the order left by any drags before the fragment leaves the
        // foreground.
        saveOrder();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Hidden again here because the previous pause may have left it visible; the load that
        // follows shows it after its delay.
        addButton.setVisibility(View.INVISIBLE);
        progressIndicator.setVisibility(View.VISIBLE);

        loadAffirmations();
    }
}
