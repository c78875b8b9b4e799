/*
 * Loads all periods from the database off the main thread, sorts them and shows them through a
 * PeriodDetailsAdapter, with two sort buttons and a search box in the options menu. loadPeriods
 * runs from onViewCreated and refresh, and delivers its result on the main thread to showPeriods,
 * which sorts by the current order and hands the list to the adapter. The sort buttons call
 * applySort, which toggles or switches the order, re-sorts, passes the order and direction to the
 * adapter, and recolors the buttons. Search text goes straight to the adapter's filter. The load
 * subscription is held in periodsDisposable, which is rebuilt with each view and disposed in
 * onDestroy.
 */
package info.cyvatix.cyvatix.Insights.Period;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.period.Episode;
import app.period.PeriodComparators;

import info.cyvatix.cyvatix.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ShareHelper;
import io.reactivex.rxjava3.schedulers.Schedulers;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * <p>Insights view listing period details.</p>
 */
public class InsightsPeriodListFragment extends Fragment {

  /**
   * Created in onCreate and handed to the adapter in onCreateView as its visible list; showPeriods
   * later replaces this field with a new sorted list, and applySort sorts whichever list the field
   * holds at that time.
   */
  List periods;
  private boolean nameSortFlag = true;
  private int columnCount = 1;
  private OnPeriodClickListener clickListener;
  RecyclerView periodsView;
  private Button nameSortButton;
  private int secondaryTextColor;
  private Button lastSortButton;
  /**
   * Direction flags live on the fragment, so they outlive a recreated view; name starts ascending
   * and last starts descending.
   */
  private boolean nameDescending = false;
  private boolean lastDescending = true;
  private SortOrder sortOrder
      = SortOrder.NAME;
  /**
   * Collects the load subscription, so disposing it stops a pending result from reaching
   * showPeriods.
   */
  private CompositeDisposable periodsDisposable;
  private View blankView;
  private TextView nameAnchorText;

  /**
   * A new database helper is built on each call. Errors are swallowed, so a failed load leaves the
   * rows already shown in place.
   */
  private void loadPeriods() {
    MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
    // subscribeOn runs fetchPeriods on the io scheduler, and observeOn moves onNext back to the
    // main thread, where touching the views is allowed.
    Observable.fromCallable(() -> fetchPeriods(db))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<List<Episode>>() {

          @Override
          public void onSubscribe(Disposable d) {
            // Registered before any emission, so disposing the container also cancels a load still
            // in flight.
            periodsDisposable.add(d);
          }

          @Override
          public void onNext(List<Episode> periods) {
            showPeriods(periods);
          }

          @Override
          public void onError(Throwable e) {
          }

          @Override
          public void onComplete() {
          }
        });
  }

  /**
   * Static, so the work on the io thread uses only the helper and reads no fragment state.
   */
  private static ArrayList<Episode> fetchPeriods(MoodDatabaseHelper db) {
    return db.getPeriods(0);
  }

  /**
   * Copies the result into a fresh list sorted by the current sort order and direction, and hands
   * it to the adapter, which copies the items into its own lists.
   */
  private void showPeriods(List<Episode> periods) {
    this.periods = new ArrayList<>(periods);
    // Uses the same comparator per flag as applySort, so a reload keeps the order the user last
    // picked. It goes through setPeriods rather than setSortedPeriods, so the adapter keeps the
    // order and direction it was last given for coloring.
    if (sortOrder == SortOrder.LAST) {
      Collections.sort(this.periods, lastDescending
          ? PeriodComparators.BY_LAST : PeriodComparators.BY_LAST_REVERSED);
    } else {
      Collections.sort(this.periods, nameDescending
          ? PeriodComparators.BY_NAME_REVERSED : PeriodComparators.BY_NAME);
    }
    ((PeriodDetailsAdapter) periodsView.getAdapter())
        .setPeriods(this.periods);
  }

  /**
   * Picking the active order flips its direction; picking the other order switches to it and keeps
   * that order's earlier direction. Example: with NAME active and ascending, a NAME tap sets
   * nameDescending true, sorts with BY_NAME_REVERSED and passes invert true. With NAME active, the
   * first LAST tap keeps lastDescending true and sorts with BY_LAST; a second LAST tap flips it to
   * false and uses BY_LAST_REVERSED.
   */
  private void applySort(SortOrder sortOrder) {
    // Both switch branches overwrite this, because SortOrder has exactly two values.
    boolean invert = true;
    switch(sortOrder) {
      case NAME: {
        if (this.sortOrder == SortOrder.NAME) {
          nameDescending = !nameDescending;
        } else {
          this.sortOrder = SortOrder.NAME;
        }
        if (nameDescending) {
          Collections.sort(periods, PeriodComparators.BY_NAME_REVERSED);
        } else {
          Collections.sort(periods, PeriodComparators.BY_NAME);
        }
        invert = nameDescending;
        break;
      }
      case LAST: {
        if (this.sortOrder == SortOrder.LAST) {
          lastDescending = !lastDescending;
        } else {
          this.sortOrder = SortOrder.LAST;
        }
        if (lastDescending) {
          Collections.sort(periods, PeriodComparators.BY_LAST);
        } else {
          Collections.sort(periods, PeriodComparators.BY_LAST_REVERSED);
        }
        invert = lastDescending;
        break;
      }
    }
    ((PeriodDetailsAdapter) periodsView.getAdapter())
        .setSortedPeriods(periods, this.sortOrder, invert);
    updateSortColors();
  }

  /**
   * The inactive button takes the theme's secondary text color. The active one takes the high
   * color when name is ascending or last is descending, and the low color otherwise. It needs the
   * buttons from onCreateView and an attached context.
   */
  private void updateSortColors() {
    switch(sortOrder) {
      case NAME:
        lastSortButton.setTextColor(secondaryTextColor);
        if (!nameDescending) {
          nameSortButton
              .setTextColor(ContextCompat.getColor(getContext(),
                  R.color.const_color_high));
        } else {
          nameSortButton
              .setTextColor(ContextCompat.getColor(getContext(),
                  R.color.const_color_low));
        }
        break;
      case LAST:
        nameSortButton.setTextColor(secondaryTextColor);
        if (lastDescending) {
          lastSortButton
              .setTextColor(ContextCompat.getColor(getContext(),
                  R.color.const_color_high));
        } else {
          lastSortButton
              .setTextColor(ContextCompat.getColor(getContext(),
                  R.color.const_color_low));
        }
        break;
    }
  }

  private void shareList() {
    // The RecyclerView itself is passed, not the list data.
    View v = periodsView;
    ShareHelper.shareView(v, getContext());
  }

  private void showHelp() {
    // Clears the stored progress under the same id the sequence uses, so the tour plays every time
    // help is picked.
    new PrefsManager(getContext(), "help_insights_period_list").resetShowcase();
    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(),
        "help_insights_period_list");

    // One config shared by the sequence and by each of its three views.
    ShowcaseConfig config = new ShowcaseConfig();
    config.setDelay(250);
    sequence.setConfig(config);
    SpannableString notice =
        AppUtils.bulletedText(getString(R.string.insights_period_list_overview));
    MaterialShowcaseView sv = new MaterialShowcaseView.Builder(getActivity())
        .setTarget(blankView)
        .setTitleText(getString(R.string.insights_period_list_title))
        .setDismissText(getString(R.string.next_))
        .setContentText(notice)
        .setDismissOnTouch(true)
        .setDismissOnTargetTouch(true)
        .setContentTextColor(ContextCompat
            .getColor(getContext(), R.color.white))
        .build();
    sv.setConfig(config);

    // The showcase's content text view is private; reach it by reflection.
    try {
      Field field = MaterialShowcaseView.class.getDeclaredField("v");
      field.setAccessible(true);
      TextView textView = (TextView) field.get(sv);
      textView.setAlpha(1.0F);
    }
    catch (NoSuchFieldException e) {
      Log.e("InsightsPeriodList", "No such field");
    }
    catch (IllegalAccessException e) {
      Log.e("InsightsPeriodList", "IllegalAccessException");
    }

    sequence.addSequenceItem(sv);

    sv = new MaterialShowcaseView.Builder(getActivity())
        .setTarget(nameAnchorText)
        .setTitleText(getString(R.string.sort_name_title))
        .setDismissText(getString(R.string.next_))
        .setContentText(getString(R.string.sort_name_explained_periods))
        .setDismissOnTouch(true)
        .setDismissOnTargetTouch(true)
        .setContentTextColor(ContextCompat
            .getColor(getContext(), R.color.white))
        .build();
    sv.setConfig(config);

    try {
      Field field = MaterialShowcaseView.class.getDeclaredField("v");
      field.setAccessible(true);
      TextView textView = (TextView) field.get(sv);
      // The same string is set again through Html.fromHtml, so markup in the resource renders as
      // formatting.
      textView.setText(Html
          .fromHtml(getString(R.string.sort_name_explained_periods)));
      textView.setAlpha(1.0F);
    }
    catch (NoSuchFieldException e) {
      Log.e("InsightsPeriodList", "No such field");
    }
    catch (IllegalAccessException e) {
      Log.e("InsightsPeriodList", "IllegalAccessException");
    }

    sequence.addSequenceItem(sv);

    sv = new MaterialShowcaseView.Builder(getActivity())
        .setTarget(lastSortButton)
        .setTitleText(getString(R.string.sort_last_episode_title))
        .setDismissText(getString(R.string.done))
        .setContentText(getString(R.string.sort_last_episode_explained))
        .setDismissOnTouch(true)
        .setDismissOnTargetTouch(true)
        .setContentTextColor(ContextCompat
            .getColor(getContext(), R.color.white))
        .build();
    sv.setConfig(config);

    try {
      Field field = MaterialShowcaseView.class.getDeclaredField("v");
      field.setAccessible(true);
      TextView textView = (TextView) field.get(sv);
      textView.setText(Html
          .fromHtml(getString(R.string.sort_last_episode_explained)));
      textView.setAlpha(1.0F);
    }
    catch (NoSuchFieldException e) {
      Log.e("InsightsPeriodList", "No such field");
    }
    catch (IllegalAccessException e) {
      Log.e("InsightsPeriodList", "IllegalAccessException");
    }

    sequence.addSequenceItem(sv);

    // Plays three steps in order: the overview on the blank view, the name anchor, then the
    // last-episode sort button.
    sequence.start();
  }

  public void refresh() {
    // Each call adds another subscription to the same container.
    loadPeriods();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement the listener; any other host fails at attach time.
    if (context instanceof OnPeriodClickListener) {
      clickListener = (OnPeriodClickListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnPeriodClickListener");
    }
    // The color is resolved here, before onCreateView, because the adapter constructor and
    // updateSortColors both need it.
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    theme.resolveAttribute(android.R.attr.textColorSecondary,
        typedValue, true);
    // Reads the resolved resourceId, so the theme attribute is expected to point to a color
    // resource.
    secondaryTextColor = context.getColor(typedValue.resourceId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before any view exists, so onCreateView has a list to give the adapter;
    // setHasOptionsMenu is what makes onCreateOptionsMenu run.
    periods = new ArrayList();
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_insights_period_list, menu);
    MenuItem searchItem = menu.findItem(R.id.search);
    SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setIconifiedByDefault(false);
    AppUtils.resetLayout(searchView);
    Display display
        = getActivity().getWindowManager().getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);
    // Leaves room for seven icon widths: on a 1080 px wide screen with a 48 px icon, the limit is
    // 1080 - 336 = 744 px.
    int maxMargin = point.x - ContextCompat
        .getDrawable(getContext(), R.drawable.ic_share_white)
        .getIntrinsicWidth() * 7;
    searchView.setMaxWidth(maxMargin);
    // Filters on every keystroke as well as on submit; returning false leaves SearchView its
    // default handling.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        ((PeriodDetailsAdapter) periodsView
            .getAdapter()).filter(s);
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        ((PeriodDetailsAdapter) periodsView
            .getAdapter()).filter(s);
        return false;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Made here, not in onCreate, because loadPeriods runs from onViewCreated and needs it to
    // exist; the previous view's container is disposed here and the last one in onDestroy.
    if (periodsDisposable != null) {
      // Disposes the subscription of a previous view before a new container replaces it.
      periodsDisposable.dispose();
    }
    periodsDisposable = new CompositeDisposable();
    View view = inflater.inflate(R.layout
        .fragment_insights_period_list, container, false);
    Context context = view.getContext();
    periodsView = view.findViewById(R.id.rv_periods);
    // columnCount is never changed from 1 in this class, so the linear manager is the one used.
    if (columnCount <= 1) {
      periodsView.setLayoutManager(new LinearLayoutManager(context));
    } else {
      periodsView.setLayoutManager(new GridLayoutManager(context, columnCount));
    }
    // The fragment's current periods list becomes the adapter's visible list; the colors are
    // passed as ints, and the adapter turns them into hex strings.
    periodsView.setAdapter(new PeriodDetailsAdapter(periods, clickListener,
        secondaryTextColor, ContextCompat
        .getColor(getContext(), R.color.const_color_high),
        ContextCompat
            .getColor(getContext(), R.color.const_color_low)));
    nameSortButton = view.findViewById(R.id.btn_insights_period_list_name);
    lastSortButton = view.findViewById(R.id.btn_insights_period_list_last);

    nameSortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applySort(SortOrder.NAME);
      }
    });

    lastSortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applySort(SortOrder.LAST);
      }
    });

    // Restores the button colors from the sort fields, which outlive the view.
    updateSortColors();

    // Targets for the help showcase steps.
    blankView = view.findViewById(R.id.blank);

    nameAnchorText =
        view.findViewById(R.id.tv_btn_insights_period_list_name_anker);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Final disposal; a container already disposed is left alone.
    if (periodsDisposable != null && !periodsDisposable.isDisposed()) {
      periodsDisposable.dispose();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Only the fragment's reference is cleared; the adapter still holds the listener it was
    // constructed with.
    clickListener = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.help: {
        showHelp();
        break;
      }
      // Shares the list view.
      case R.id.share: {
        shareList();
        break;
      }
    }

    // Returns super's result even after handling help or share, so this method does not mark the
    // item as consumed.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Loading waits for the view, because showPeriods reaches the adapter through periodsView;
    // each recreated view loads again.
    loadPeriods();
  }

  public enum SortOrder {
    NAME,
    LAST,
  }

  /**
   * Implemented by the host activity, which onAttach checks.
   */
  public interface OnPeriodClickListener {
    void onPeriodClick(Episode period);
  }
}
