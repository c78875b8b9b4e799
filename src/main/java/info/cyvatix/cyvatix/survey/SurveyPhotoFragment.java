/*
 * Lets the user take one photo for a survey entry, show it, and store it under the timestamp given
 * to newInstance. takePhoto hands a FileProvider uri to the camera through the TakePicture
 * launcher. On success, processPhoto loads the image once and feeds it to two chains: one scales
 * it to the screen for showPhoto, and one builds thumbnails that savePhotoAsync inserts into the
 * database on its own thread. Redo and delete remove the stored photo on a background thread. Next
 * is passed to the host, which must implement OnSurveyPhotoListener and, for onResume, be a
 * SurveyActivity.
 */
package info.cyvatix.cyvatix.survey;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconText;

import app.database.MoodDatabaseHelper;
import app.image.BitmapThumbnails;
import app.util.AppUtils;
import app.util.PhotoHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observables.ConnectableObservable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

public class SurveyPhotoFragment extends Fragment {
    private OnSurveyPhotoListener listener;
    /**
     * Key for the stored photo; stays 0 when the fragment is created without arguments.
     */
    private Long timestamp = 0L;
    /**
     * Screen size, read in onViewCreated and used by scaleBitmap.
     */
    private int photoWidth;
    /**
     * Created in onCreate; collects the Rx subscriptions so onDestroy can cancel them.
     */
    private CompositeDisposable disposables;
    private int photoHeight;
    /**
     * Set by takePhoto before the camera launches, and read back by loadCapturedBitmap once the
     * result arrives.
     */
    private Uri photoUri;

    Button nextButton;
    Button deleteButton;
    Button redoButton;
    Button_IconText takePhotoButton;
    Group photoGroup;
    ActivityResultLauncher takePictureLauncher;
    ShapeableImageView photoView;
    CircularProgressIndicator progressIndicator;

    public SurveyPhotoFragment() {
        // Required empty public constructor
    }

    /**
     * ImageDecoder exists from API 28 (P), so older devices use MediaStore.Images.Media.getBitmap.
     * Any failure is printed and null is returned.
     */
    private Bitmap loadBitmap(Uri imageUri) {
        ContentResolver cr = getContext().getContentResolver();

        Bitmap bmpLoad = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bmpLoad = android.provider.MediaStore.Images.Media.getBitmap(cr, imageUri);
            } else {
                bmpLoad = ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, imageUri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  bmpLoad;
    }

    private Bitmap loadCapturedBitmap() {
        return loadBitmap(photoUri);
    }

    private Bitmap scaleBitmap(Bitmap input) {
        // Margins of 16 and 64 are taken off the screen size, so a 1080 x 1920 screen gives bounds
        // of 1064 x 1856.
        int scaleWidth = photoWidth - 16;
        int scaleHeight = photoHeight - 64;
        return PhotoHelper.shrinkBitmap(input, scaleWidth, scaleHeight);
    }

    public static SurveyPhotoFragment newInstance(long timestamp) {
        SurveyPhotoFragment fragment = new SurveyPhotoFragment();
        Bundle args = new Bundle();
        // Read back under the same key in onCreate.
        args.putLong("timestamp", timestamp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the fragment is created, which is why it is called from onAttach. After
     * a cancel the take-photo and next buttons are shown again instead of processing the photo.
     */
    private void registerPictureLauncher(){
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        // A null result counts as failure, the same as false.
                        if (Boolean.TRUE.equals(result)) {
                            processPhoto();
                        } else {
                            progressIndicator.setVisibility(View.INVISIBLE);
                            takePhotoButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void savePhotoAsync(BitmapThumbnails thumbnails){
        // The insert runs on a new thread so the database write stays off the main thread. The 0
        // matches the value that redo and delete pass to deletePhoto.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                db.insertPhoto(timestamp, thumbnails, 0);
            }
        });
        t.start();
    }

    private void processPhoto(){
        // one shared load, used both for display and for storage
        ConnectableObservable<Bitmap> sharedLoad;

        // fromCallable fails when loadCapturedBitmap returns null. Nothing is shown or saved in
        // that case, and the display chain shows the take-photo and next buttons again.
        sharedLoad = Observable.fromCallable(() -> loadCapturedBitmap()).subscribeOn(Schedulers.io()).publish();
        // publish() turns the load into one shared source. Both chains subscribe first, and the
        // callable runs only at connect(), so the photo is read once.
        Observable<Bitmap> displayChain = sharedLoad.map(bmp -> scaleBitmap(bmp)).subscribeOn(Schedulers.computation()).observeOn(
                AndroidSchedulers.mainThread());
        // Results arrive on the main thread, where the views are changed, and the subscription is
        // added to disposables.
        displayChain.subscribe(new Observer<Bitmap>(){
            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) { disposables.add(d);}

            @Override
            public void onNext(Bitmap bmp) {
                onBitmapReady(bmp);
            }

            @Override
            public void onError(Throwable e) {
                // Restores the buttons so the user can try again, hiding the progress indicator as
                // the cancel path does.
                progressIndicator.setVisibility(View.INVISIBLE);
                takePhotoButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }

            public void onBitmapReady(Bitmap bitmap) {
                showPhoto(bitmap);
            }
        });

        // Thumbnails are built from the full-size bitmap, not the scaled one.
        Observable<BitmapThumbnails> thumbnails = sharedLoad.map(bmp -> new BitmapThumbnails(bmp));
        Observable<BitmapThumbnails> storageChain = thumbnails.subscribeOn(Schedulers.computation()).observeOn(
                AndroidSchedulers.mainThread());
        storageChain.subscribe(new Observer<BitmapThumbnails>(){
            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) { disposables.add(d);}

            @Override
            public void onNext(BitmapThumbnails t) {
                onThumbnailReady(t);
            }

            @Override
            public void onError(Throwable e) {

            }

            public void onThumbnailReady(BitmapThumbnails result) {
                savePhotoAsync(result);
            }
        });
        // Starts the load. It must come after both subscribe calls, or a later subscriber would
        // miss the single emission.
        sharedLoad.connect();

    }

    private void showPhoto(Bitmap bitmap) {
        progressIndicator.setVisibility(View.INVISIBLE);
        takePhotoButton.setVisibility(View.INVISIBLE);
        photoView.setVisibility(View.VISIBLE);
        // The height follows the bitmap's proportions at the view's current width. A 1064 x 1856
        // bitmap in a 1000 px wide view has ratio about 0.573 and gets height 1744.
        double aspectRatio = bitmap.getWidth()* 1.0 / bitmap.getHeight();
        int width = photoView.getWidth();
        photoView.getLayoutParams().height = (int) (width / aspectRatio);
        // Needed so the changed layout height takes effect.
        photoView.requestLayout();
        photoView.setImageBitmap(bitmap);
        nextButton.setVisibility(View.VISIBLE);
        photoGroup.setVisibility(View.VISIBLE);
    }

    private void takePhoto() {
        File thisDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String dateString = String.valueOf(AppUtils.epochSecondsToDateTime(System.currentTimeMillis() / 1000L));
        File photo = new File(thisDir, "Cyvatix_" + dateString + ".jpg");
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // in a path that provider exposes; otherwise getUriForFile throws
        // IllegalArgumentException.
        photoUri = FileProvider.getUriForFile(getContext(),
                "info.cyvatix.cyvatix.fileprovider", photo);
        // Everything but the progress indicator stays hidden until the result callback or
        // processPhoto shows the buttons again.
        photoGroup.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        progressIndicator.setVisibility(View.VISIBLE);
        takePhotoButton.setVisibility(View.INVISIBLE);
        takePictureLauncher.launch(photoUri);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnSurveyPhotoListener) {
            listener = (OnSurveyPhotoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSurveyPhotoListener");
        }
        registerPictureLauncher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            timestamp = getArguments().getLong("timestamp");
        }
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_survey_photo, container, false);

        takePhotoButton = rootView.findViewById(R.id.btn_survey_photo_take_photo);
        nextButton = rootView.findViewById(R.id.btn_survey_photo_next);
        deleteButton = rootView.findViewById(R.id.btn_survey_photo_delete);
        redoButton = rootView.findViewById(R.id.btn_survey_photo_redo);
        photoGroup = rootView.findViewById(R.id.group_survey_photo);
        photoView = rootView.findViewById(R.id.iv_survey_photo);
        progressIndicator = rootView.findViewById((R.id.pi_survey_photo_bottom));


        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                // The stored photo is deleted on a background thread while the camera opens at
                // once. A new insert follows only when the capture succeeds.
                photoView.setVisibility(View.INVISIBLE);
                MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        db.deletePhoto(timestamp, 0);
                    }
                });
                t.start();
                takePhoto();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                // Clears the shown image and the stored photo, and shows the take-photo button
                // again. The next button is not touched.
                photoView.setImageDrawable(null);
                photoView.setVisibility(View.INVISIBLE);
                photoGroup.setVisibility(View.INVISIBLE);
                takePhotoButton.setVisibility(View.VISIBLE);
                MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        db.deletePhoto(timestamp, 0);
                    }
                });
                t.start();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNextClicked();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the load and thumbnail chains still in flight.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        // The host must be a SurveyActivity, or the cast below throws ClassCastException.
        super.onResume();
        ((SurveyActivity) getActivity()).setTitleText(getString(R.string.take_photo));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured before any photo is processed, since scaleBitmap reads these fields.
        this.photoWidth = AppUtils.screenWidth();
        this.photoHeight = AppUtils.screenHeight();
    }

    public interface OnSurveyPhotoListener {
        /**
         * Called from the next button; no photo state is passed along.
         */
        void onNextClicked();
    }
}
