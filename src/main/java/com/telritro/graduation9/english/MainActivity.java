/*
 * Builds a full-screen graduation greeting from SharedPreferences values that are read in two
 * steps: a fixed mykey file names a second key, and that key holds the value. onCreate uses a
 * reachability check and the last four characters of the app code to decide between two paths. One
 * builds the greeting, with looping music, animations staged six seconds apart and sizing per
 * density bucket; the other hides it. Touches on the cap image are matched against a hotspot map
 * to decode and play a Base64 recorded message, tracked by four boolean flags. onPause, onResume
 * and onKeyDown repeat the same test before touching the static players.
 */
package com.telritro.graduation9.english;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Implements OnTouchListener so onCreate can register this activity on the cap image, and onTouch
 * then drives the recorded-message playback. Most state lives in instance fields. The greeting
 * strings, the players and the toggle are static, so they outlive a single instance while the
 * process runs.
 */
public class MainActivity extends Activity implements View.OnTouchListener {

    /**
     * Log tag shared by the storage-permission check and its result callback.
     */
    private static final String TAG = "Permission" ;
    
    // Greeting elements declared for later use
    public static TextView To, From;
    /**
     * Filled in onCreate by getPref, which yields an empty string when nothing is stored, and read
     * elsewhere through the static getters. toPersonDisplay is set only when a name is formatted.
     * Otherwise it stays null or keeps a value from an earlier instance in the same process.
     */
    static String toName, fromName, message, image, 
    recordMessage, msgColorHex, appCode, toPersonDisplay;

    /**
     * Its checked state follows the music. The click listener starts or pauses the music, and the
     * pause paths call setChecked(false), which does not fire that click listener.
     */
    public static ToggleButton toggleBmain;
    ImageView middleImage, leftImage, rightImage;
    ImageView bottomLeftImage, bottomRightImage;

    /**
     * Written as a side effect each time getDeviceHeightScreen or getDeviceWidthScreen runs.
     */
    public static int heightScreen, widthScreen;
    /**
     * Cached bucket name, overwritten by every getDeviceDensity call.
     */
    public static String theDensity;

    
    // Animations
    Animation fadeInAnim, fadeOutAnim, idleAnim, bounceAnim, toggleClickAnim, leftImageAnim, toTextAnim, hintAnim;
    Animation gifAnim, pulseAnim, sideImageAnim, bottomRightAnim, bottomLeftAnim;

    GifViewImage1 gifView;
    /**
     * Static players: gd_sound loops the background music and button_push plays the click sound.
     * onDestroy releases all three players.
     */
    public static MediaPlayer gd_sound, button_push;
    /**
     * Created empty in onCreate; onTouch resets it and loads the decoded message each time the
     * message plays.
     */
    public static MediaPlayer gd_record;

    /**
     * Playback state for the recorded message. recordReady turns true six seconds after the
     * greeting animations start, and recordSaved blocks a second start. recordStopped is true
     * while the message is under way. recordFinished is set when the message completes and is
     * cleared by the next touch release.
     */
    boolean recordStopped=false, recordFinished=false, recordSaved=false, recordReady=false;
    
    int colorCount=19; // colorHexes.length-1
    String[] colorHexes = { "#008080", "#000080", "#FF0000", "#FFFFFF", "#00FFFF", "#C0C0C0", "#0000FF", "#808080",
            "#0000A0", "#000000", "#ADD8E6", "#FFA500", "#800080", "#A52A2A", "#FFFF00", "#800000", "#00FF00",
            "#008000", "#FF00FF", "#808000" };
    
    //Emoji code points
    public static int UniCap=0x1F393, UniManStudent=0x1F468, UniWomenStudent=0x1F469,  
            UniSchool=0x1F3EB, UniBooks=0x1F4DA, UniManTeacher=0x1F468, UniWomenTeacher=0x1F469, 
            UniSchoolBack=0x1F392;
    
    public static int UniPencil=0x270F, UniNoSign=0x1F6AB, UniCheckMark=0x2705, 
            UniFingerUp=0x1F44D;
    
    //Font files in the assets folder
    public static String FontInitial="fonts/MagicSchoolOne.ttf",
            Font1Header="fonts/METALORD.ttf",
            Font2Other="fonts/CONFN.ttf",
            FontNames="fonts/Marker.ttf";
    
    /**
     * Hold the key names read from the mykey files, and the greeting values are then read from
     * files named by these. An empty toNameKey means no greeting is stored, and it gates every
     * playback branch.
     */
    String toNameKey,fromNameKey ,messageKey, imageKey, recordMessageKey, 
    colorMsgHexKey, appCodeKey;
    
    /**
     * Last four characters of the app code, compared against trial_app_code to decide whether ads
     * load.
     */
    private String displayAds;
    private InterstitialAd interstitial;
    private AdView mAdBnr1;
    private String testDeviceEnable;
    private Button closeBtn;
    Button clickMe;
    
    public CharSequence screenDensity;
   
    /**
     * On API 16 and up, finishAffinity also finishes the activities below this one in the task
     * that share its affinity; older versions finish only this one. Called when storage permission
     * is denied.
     */
    private void closeNow() {

        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();

        }
        else {
        
            finish();
            
        }
        
    }
    
    //To get density as a String
    public static String getDeviceDensity(Context context) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        display.getMetrics(displaymetrics);

        // Each branch matches its exact value within the tolerance, or any value strictly above it
        // and below the next threshold, since && binds tighter than ||. So every density lands in
        // one bucket. For example, 2.625 lies between 2.0 and 3.0 and gives XHDPI, 3.0 matches
        // exactly and gives XXHDPI, 0.75 gives LDPI and 4.5 gives XXXHDPI.
        double density = context.getResources().getDisplayMetrics().density;
        double quadruplenumber = 4.0;
        double triplenumber = 3.0;
        double doublenumber = 2.0;
        double halfnumber = 1.5;
        double onenumber = 1.0;
        float tolerance = 0.00000001f;

        int compareFour = Double.compare(density, quadruplenumber);
        int compareThree = Double.compare(density, triplenumber);
        int compareTwo = Double.compare(density, doublenumber);
        int compareOneHalf = Double.compare(density, halfnumber);
        int compareOne = Double.compare(density, onenumber);

        if (Math.abs(density - quadruplenumber) < tolerance || compareFour > 0) {
            theDensity = "XXXHDPI";
        } else if (Math.abs(density - triplenumber) < tolerance || compareThree > 0
                && compareFour < 0) {
            theDensity = "XXHDPI";
        } else if (Math.abs(density - doublenumber) < tolerance || compareTwo > 0
                && compareThree < 0) {
            theDensity = "XHDPI";
        } else if (Math.abs(density - halfnumber) < tolerance || compareOneHalf > 0
                && compareTwo < 0) {
            theDensity = "HDPI";
        } else if (Math.abs(density - onenumber) < tolerance || compareOne > 0
                && compareOneHalf < 0) {
            theDensity = "MDPI";
        } else if (compareOne < 0) {
            theDensity = "LDPI";
        }
        
        return theDensity;

    }
    
    public static int getDeviceHeightScreen(Context context) {

        //Get height of device screen.
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();

        // getSize reports the display area available to the app in pixels, which can leave out
        // system decoration such as the navigation bar.
        display.getSize(size);
        heightScreen = size.y;

        return heightScreen;

    }

    //To get device screen size in Inches as a String
    public static String getDevicePhysicalScreenSize(Context context){
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);
         
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
         
        // Pixels divided by dots per inch give inches on each axis, and Pythagoras gives the
        // diagonal. For 1080 by 1920 pixels at 420 dpi on both axes, that is 2.571 and 4.571
        // inches, a diagonal of about 5.245, formatted as 5.2.
        double x = (double) width / displaymetrics.xdpi;
        double y = (double) height / displaymetrics.ydpi;
 
        double display_size = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        String displaySizeString = decimalFormat.format(display_size);
        
        
        // Parsing and printing again turns a whole size such as 5 into 5.0.
        return Double.toString(Double.valueOf(displaySizeString)) ;

        
    }
    
    public static int getDeviceWidthScreen(Context context) {
        
        //Get width of device screen.
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();
        
        display.getSize(size);
        widthScreen = size.x;
        
        return widthScreen;
        
    }

    //To pass selected unicode character
    public static String getEmijoByUnicode(int unicode){
        
        
        // Code points above 0xFFFF, such as 0x1F393, become a two-char surrogate pair, while
        // 0x270F becomes a single char. An invalid code point makes Character.toChars throw
        // IllegalArgumentException.
        return new String(Character.toChars(unicode));

        
      }
    
    public static String getPref(String key, Context context) {
        
        // Each key gets its own private preferences file named after the key, with one entry under
        // that same key. putPref writes the same layout, so the two must be used as a pair. A
        // missing entry comes back as an empty string.
        SharedPreferences getPrefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        String value = getPrefs.getString(key, "");
        
        return value;
        
    }
    
    public static String getVariableAppCode() {
        
        // Requires appCode to hold at least four characters, since a shorter string makes
        // substring throw StringIndexOutOfBoundsException. For example, ABCD1234 gives 1234.
        return appCode.substring(appCode.length() - 4);
        
    }

    public static String getVariableFromPerson() {
        
        return fromName;
        
    }

    public static String getVariableImage() {
        
        return image;
        
    }

    public static String getVariableMessage() {
        
        return message;
        
    }

    public static String getVariableMsgColorHex() {
        
        return msgColorHex;
        
    }

    public static String getVariableRecordMessage() {
        
        return recordMessage;
        
    }

    public static String getVariableToPerson() {
        
        return toPersonDisplay;
        
    }
    
    public static void putPref(String key, String value, Context context) {
        
        SharedPreferences putPrefs = context
                .getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = putPrefs.edit();
        e.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a failed disk write is not reported here.
        e.apply();
        
    }
    
    public void RunAnimationCombine() {
        
        // Loads a fresh pulse animation on each call, and reset, clearAnimation and startAnimation
        // restart it on To even if one is running. To must already be assigned, as onCreate does
        // before its first call.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.pulse_anim);

        anim.reset();
        To.clearAnimation();
        To.startAnimation(anim);
        
    }
    
    /**
     * applyDimension multiplies dp by the display density. For 10 dp at density 2.625 that gives
     * 26.25, kept as 26 and returned as a float.
     */
    public float convertDpToPx(float dp) {
        
        //Truncated to whole pixels
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

   //Remove software keyboard from view
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        // On a touch down outside the focused EditText, focus is dropped and the keyboard hidden.
        // The event is still passed to super, so normal dispatch goes on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen coordinates, which matches the field's global visible
                // rectangle.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        
        return super.dispatchTouchEvent(ev);
        
    }
    
    /**
     * Builds a new interstitial on every call. The banner and the interstitial are both requested
     * only when the app code's last four characters equal trial_app_code. The interstitial is
     * shown as soon as it reports loaded.
     */
    public void displayAds() {

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mAdBnr1 = findViewById(R.id.adView1);


        displayAds = getVariableAppCode();

        testDeviceEnable = getString(R.string.test_device_enable);
        // With test_device_enable set to YES, the request marks the emulator and a listed device
        // as test devices; any other value sends a plain request.
        if (testDeviceEnable.equals("YES")) {
            AdRequest adRequestTestDevice = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
            if (displayAds.equals(getString(R.string.trial_app_code))) {


                mAdBnr1.loadAd(adRequestTestDevice);



                interstitial.loadAd(adRequestTestDevice);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }
                });
            }
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            if (displayAds.equals(getString(R.string.trial_app_code))) {

                mAdBnr1.loadAd(adRequest);

                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }
                });
            }
        }
    }

    public void displayInterstitial() {
        // show is called only once the ad has loaded; otherwise nothing happens.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    
    /**
     * Samples the color under a point of the given image by copying its drawing cache into a
     * bitmap, with x and y in that view's coordinates. onTouch passes coordinates taken on the cap
     * view, so the hotspot map must match the cap view in size and position for the colors to line
     * up. A missing view gives 0, and a point outside the bitmap makes getPixel throw
     * IllegalArgumentException.
     */
    public int getHotspotColor(int idMap, int x, int y) {
        
        ImageView img = findViewById(idMap);
        if (img == null) {
            
            return 0;
            
        } 
        img.setDrawingCacheEnabled(true);
        Bitmap hotspots = Bitmap.createBitmap(img.getDrawingCache());

        if (hotspots == null) {
            return 0;
        }
        // Turning the cache off discards the cached bitmap, which is why the copy above is made
        // first.
        img.setDrawingCacheEnabled(false);

        return hotspots.getPixel(x, y);
        
    }

    /**
     * Makes a blocking HTTPS request with a 10 second connect timeout and no read timeout, and
     * returns true only for status 200. Any IOException, such as having no network, gives false.
     * It runs on the calling thread, which for every caller here is the main thread, hence the
     * relaxed StrictMode policy in onCreate.
     */
    public boolean isInternetWorking() {
        
        boolean success = false;
     
        try {
          URL url = new URL("https://google.com");
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(10000);
          connection.connect();
          success = connection.getResponseCode() == 200;
        } catch (IOException e) {
          e.printStackTrace();
        }
        
        return success;
      }
    
    /**
     * On API 23 and up, a missing permission starts an asynchronous request with code 1 and
     * returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before setContentView, or Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);

        // The request runs asynchronously, so setup goes on; a denial later closes the app through
        // closeNow.
        isStoragePermissionGranted();

        ImageView colorableCapView = findViewById(R.id.black_and_white);
        if (colorableCapView != null) {
            
            colorableCapView.setOnTouchListener(this); 
            
        }

        // Two-step lookup: each fixed file yields a key name, and the value is then read from the
        // file named by that key name.
        toNameKey = getPref("mykeyToName", getApplicationContext());
        fromNameKey = getPref("mykeyFromName", getApplicationContext());
        messageKey = getPref("mykeyMessage", getApplicationContext());
        imageKey = getPref("mykeyImage", getApplicationContext());
        recordMessageKey = getPref("mykeyRecordMessage", getApplicationContext());
        colorMsgHexKey = getPref("mykeyColorMsgHex", getApplicationContext());
        appCodeKey= getPref("myAppCode", getApplicationContext());
        toName = getPref(toNameKey, getApplicationContext());
        fromName = getPref(fromNameKey, getApplicationContext());
        message = getPref(messageKey, getApplicationContext());
        image = getPref(imageKey, getApplicationContext());
        recordMessage = getPref(recordMessageKey, getApplicationContext());
        msgColorHex = getPref(colorMsgHexKey, getApplicationContext());
        appCode = getPref(appCodeKey, getApplicationContext());

        // Enable network in main thread. Not best for user experience.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lets isInternetWorking run here without NetworkOnMainThreadException. The
            // policy stays on the main thread, so the later checks in onResume, onPause and
            // onKeyDown rely on it too.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The three clauses reduce to this: a key is stored, and either the device is online or
        // the app code is not the trial code. Each clause calls isInternetWorking again, so an
        // offline start with the trial code makes four requests, counting the else-if below. With
        // no stored key and a connection, neither branch runs, and the layout stays as inflated,
        // with no listeners.
        if (isInternetWorking() && !toNameKey.equals("") && getVariableAppCode().equals(getString(R.string.trial_app_code)) ||

                isInternetWorking() && !toNameKey.equals("") && !getVariableAppCode().equals(getString(R.string.trial_app_code))||
                !isInternetWorking() && !toNameKey.equals("") && !getVariableAppCode().equals(getString(R.string.trial_app_code))) {
            
            // show_density set to YES shows the bucket in a toast; it has no effect on the layout.
            String screenDensity = getString(R.string.show_density);
             if (screenDensity.equals("YES")){ 
            Toast.makeText(this, "DEVICE DENSITY= " + getDeviceDensity(this), Toast.LENGTH_LONG).show();
             }

            // Animations are loaded once and reused. sideImageAnim is shared by the right and
            // middle images, and gifAnim by the GIF view and the next button.
            toggleClickAnim = AnimationUtils.loadAnimation(this, R.anim.toggle_click_anim);
            fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_anim);
            fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_anim);
            bounceAnim = AnimationUtils.loadAnimation(this, R.anim.bounce_anim);
            leftImageAnim = AnimationUtils.loadAnimation(this, R.anim.pulse_anim);
            gifAnim = AnimationUtils.loadAnimation(this, R.anim.gif_anim);
            toTextAnim = AnimationUtils.loadAnimation(this, R.anim.to_text_anim);
            pulseAnim = AnimationUtils.loadAnimation(this, R.anim.pulse2_anim);
            sideImageAnim = AnimationUtils.loadAnimation(this, R.anim.greet_anim);
            bottomRightAnim = AnimationUtils.loadAnimation(this, R.anim.buttons_anim);
            bottomLeftAnim = AnimationUtils.loadAnimation(this, R.anim.buttons2_anim);
            hintAnim = AnimationUtils.loadAnimation(this, R.anim.hint_anim);
            idleAnim = AnimationUtils.loadAnimation(this, R.anim.idle_anim);
            toggleBmain = findViewById(R.id.toggleB);
            clickMe=findViewById(R.id.btnClick);
            closeBtn = findViewById(R.id.closeMain);
            gifView = findViewById(R.id.gif1);
            leftImage = findViewById(R.id.leftscaleHat);
            middleImage = findViewById(R.id.middlescaleHat);
            rightImage = findViewById(R.id.rightscaleHat);
            bottomLeftImage = findViewById(R.id.leftscaleButton);
            bottomRightImage = findViewById(R.id.rightscaleButton);
            // nextInt(colorCount + 1) gives 0..colorCount inclusive, so 0..19 for the 20 entries.
            // A color added without raising colorCount is never chosen, and removing one without
            // lowering it can index past the end.
            int rand = new Random().nextInt(colorCount + 1);
            To = findViewById(R.id.TO);
            From = findViewById(R.id.FROM);
            Typeface myTypeFace2 = Typeface.createFromAsset(getAssets(), Font2Other);
            To.setTypeface(myTypeFace2);
            // parseColor reads the #RRGGBB entry picked above, so each greeting start gets a
            // random color for the name.
            To.setTextColor(Color.parseColor(colorHexes[rand]));
            RunAnimationCombine();
            From.setTypeface(myTypeFace2);
            
            // create returns a prepared player, so start works at once, and looping set right
            // after applies while it plays.
            gd_sound = MediaPlayer.create(this, R.raw.sounda_sharp_span);
            gd_sound.start();
            gd_sound.setLooping(true);
            
            button_push = MediaPlayer.create(this, R.raw.click_good);
            
            // Main animation sequence
            leftImageAnim.reset();
            leftImage.clearAnimation();
            leftImage.startAnimation(leftImageAnim);
            // Delayed start of the greeting animations
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    To.startAnimation(toTextAnim);
                    gifView.startAnimation(gifAnim);
                    leftImage.startAnimation(bottomLeftAnim);
                    recordReady = true;              
                    middleImage.startAnimation(sideImageAnim);
                }
            }, 6000);
            
            // The right image starts its animation right away, ahead of the middle one, which
            // waits for the delay.
            rightImage.startAnimation(sideImageAnim);
            // A new player starts idle and reports isPlaying false, which the onResume and onTouch
            // tests rely on before any message has played.
            gd_record = new MediaPlayer();
            
          //Character check for display
            if (toName.length() >= 17) {
                toName = toName.substring(0, Math.min(toName.length(), 16));
            }
            if (fromName.length() >= 17) {
                fromName = fromName.substring(0, Math.min(fromName.length(), 16));
            }
            
            // Spaces at either end, also one left by the cut, would split into an empty word.
            toName = toName.trim();
            // Formats only when both key names are stored and the trimmed name is not empty.
            // Otherwise To keeps its layout text and toPersonDisplay is left as it was.
            if (!toNameKey.equals("") && !fromNameKey.equals("") && !toName.equals("")) {
                
                // After trimming, any whitespace is inside the name, so the split yields at least
                // two non-empty words. Only the first two are shown, each with its first letter
                // upper-cased and the rest lower-cased. Locale.ENGLISH keeps device locale rules
                // from changing the letters.
                boolean checkToName = Pattern.compile("\\s").matcher(toName).find();
                if (checkToName == true) {
                    String[] ToNames = toName.split("\\s+");
                    
                    toPersonDisplay=ToNames[0].toUpperCase(Locale.ENGLISH).substring(0, 1)
                      + ToNames[0].toLowerCase(Locale.ENGLISH).substring(1) + " "
                      + ToNames[1].toUpperCase(Locale.ENGLISH).substring(0, 1)
                      + ToNames[1].toLowerCase(Locale.ENGLISH).substring(1);
                    
                    To.setText(toPersonDisplay);
                    To.setSingleLine();


                }

                // A single word gets the same casing, so wORD becomes Word.
                if (checkToName == false) {
                    toPersonDisplay=toName.toUpperCase(Locale.ENGLISH).substring(0, 1)
                      + toName.toLowerCase(Locale.ENGLISH).substring(1);
                    
                    To.setText(toPersonDisplay);
                    To.setSingleLine();


                }
            }

            //Prepare settings for changes in positioning
            RelativeLayout.LayoutParams relParamsLeftImage = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsLeftImageSize = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsMiddleImage = (RelativeLayout.LayoutParams) middleImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsMiddleImageSize = (RelativeLayout.LayoutParams) middleImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsRightImage = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsRightImageSize = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsBottomLeftImage = (RelativeLayout.LayoutParams) bottomLeftImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsBottomLeftImageSize = (RelativeLayout.LayoutParams) bottomLeftImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsBottomRightImage = (RelativeLayout.LayoutParams) bottomRightImage.getLayoutParams();
            RelativeLayout.LayoutParams relParamsBottomRightImageSize = (RelativeLayout.LayoutParams) bottomRightImage.getLayoutParams();
            // The TO and GIF params are changed in place without setLayoutParams, and the changes
            // are picked up at the first layout after onCreate.
            RelativeLayout.LayoutParams relParamsTO = (RelativeLayout.LayoutParams) To.getLayoutParams();
            relParamsTO.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams relParamsGifView=(RelativeLayout.LayoutParams) gifView.getLayoutParams();
            relParamsGifView.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            
            //Retrieve density in application mode for later
            String appDen = getDeviceDensity(MainActivity.this);

            // LDPI and any other value keep the layout values. MDPI and HDPI shrink sizes by raw
            // pixel amounts, so these images need fixed dimensions in the layout. XHDPI and up
            // keep the sizes and change only margins and the text size; convertDpToPx(0) gives 0.
            switch (appDen) {
                case "LDPI":
                    
                    break;
                    
                case "MDPI":
                        
                        relParamsLeftImage.setMargins((int) convertDpToPx(0.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsMiddleImage.setMargins(0, (int)convertDpToPx(0.0f), 0, (int)convertDpToPx(0.0f));
                        relParamsRightImage.setMargins(0, 0, 0, (int)convertDpToPx(0.0f));
                        relParamsLeftImageSize.width = relParamsLeftImageSize.width - 40;
                        relParamsLeftImageSize.height = relParamsLeftImageSize.height - 30;
                        leftImage.setLayoutParams(relParamsLeftImageSize);
                        relParamsMiddleImageSize.width = relParamsMiddleImageSize.width - 30;
                        relParamsMiddleImageSize.height = relParamsMiddleImageSize.height - 30;
                        middleImage.setLayoutParams(relParamsMiddleImageSize);
                        relParamsRightImageSize.width = relParamsRightImageSize.width - 40;
                        relParamsRightImageSize.height = relParamsRightImageSize.height - 30;
                        rightImage.setLayoutParams(relParamsRightImageSize);
                        relParamsBottomLeftImage.setMargins((int) convertDpToPx(10.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsBottomRightImage.setMargins(0, 0, 0, (int)convertDpToPx(10));
                        relParamsBottomLeftImageSize.width = relParamsBottomLeftImageSize.width - 30;
                        relParamsBottomLeftImageSize.height = relParamsBottomLeftImageSize.height - 30;
                        bottomLeftImage.setLayoutParams(relParamsBottomLeftImageSize);
                        relParamsBottomRightImageSize.width = relParamsBottomRightImageSize.width - 30;
                        relParamsBottomRightImageSize.height = relParamsBottomRightImageSize.height - 30;
                        bottomRightImage.setLayoutParams(relParamsBottomRightImageSize);
                        To.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                        // At density 1.0 the 60 dp top margin is 60 pixels, and the name text is
                        // 35 sp.
                        relParamsTO.setMargins(0, (int) convertDpToPx(60.0f), 0 ,0);
                        relParamsGifView.setMargins(0, (int) convertDpToPx(0.0f), 0 ,0);
                        
                    break;
                    
                case "HDPI":
                        
                        relParamsLeftImage.setMargins((int) convertDpToPx(0.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsMiddleImage.setMargins(0, (int)convertDpToPx(0.0f), 0, (int)convertDpToPx(0.0f));
                        relParamsRightImage.setMargins(0, 0, 0, (int)convertDpToPx(0.0f));                    
                        relParamsLeftImageSize.width = relParamsLeftImageSize.width - 20;
                        relParamsLeftImageSize.height = relParamsLeftImageSize.height - 30;
                        leftImage.setLayoutParams(relParamsLeftImageSize);
                        relParamsMiddleImageSize.width = relParamsMiddleImageSize.width - 30;
                        relParamsMiddleImageSize.height = relParamsMiddleImageSize.height - 30;
                        middleImage.setLayoutParams(relParamsMiddleImageSize);
                        relParamsRightImageSize.width = relParamsRightImageSize.width - 20;
                        relParamsRightImageSize.height = relParamsRightImageSize.height - 30;
                        rightImage.setLayoutParams(relParamsRightImageSize);
                        relParamsBottomLeftImage.setMargins((int) convertDpToPx(10.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsBottomRightImage.setMargins(0, 0, 0, (int)convertDpToPx(10));
                        relParamsBottomLeftImageSize.width = relParamsBottomLeftImageSize.width - 20;
                        relParamsBottomLeftImageSize.height = relParamsBottomLeftImageSize.height - 30;
                        bottomLeftImage.setLayoutParams(relParamsBottomLeftImageSize);
                        relParamsBottomRightImageSize.width = relParamsBottomRightImageSize.width - 50;
                        relParamsBottomRightImageSize.height = relParamsBottomRightImageSize.height - 50;
                        bottomRightImage.setLayoutParams(relParamsBottomRightImageSize);
                        To.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                        relParamsTO.setMargins(0, (int) convertDpToPx(80.0f), 0 ,0);
                        relParamsGifView.setMargins(0, (int) convertDpToPx(0.0f), 0 ,0);
                        
                    break;
                     
                case "XHDPI":
                     
                        relParamsLeftImage.setMargins((int) convertDpToPx(0.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsMiddleImage.setMargins(0, (int)convertDpToPx(0.0f), 0, (int)convertDpToPx(0.0f));
                        relParamsRightImage.setMargins(0, 0, 0, (int)convertDpToPx(0.0f));
                        leftImage.setLayoutParams(relParamsLeftImageSize);
                        middleImage.setLayoutParams(relParamsMiddleImageSize);
                        rightImage.setLayoutParams(relParamsRightImageSize);
                        relParamsBottomLeftImage.setMargins((int) convertDpToPx(10.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsBottomRightImage.setMargins(0, 0, 0, (int)convertDpToPx(10));
                        bottomLeftImage.setLayoutParams(relParamsBottomLeftImageSize);
                        bottomRightImage.setLayoutParams(relParamsBottomRightImageSize);
                        // XHDPI and XXXHDPI use 50 sp text with a 75 dp top margin, while XXHDPI
                        // uses 36 sp with 80 dp.
                        To.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                        relParamsTO.setMargins(0, (int) convertDpToPx(75.0f), 0 ,0);
                        relParamsGifView.setMargins(0, (int) convertDpToPx(0.0f), 0 ,0);
                     
                     break;
                     
                case "XXHDPI":
                         
                        relParamsLeftImage.setMargins((int) convertDpToPx(0.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsMiddleImage.setMargins(0, (int)convertDpToPx(0.0f), 0, (int)convertDpToPx(0.0f));
                        relParamsRightImage.setMargins(0, 0, 0, (int)convertDpToPx(0.0f));
                        leftImage.setLayoutParams(relParamsLeftImageSize);
                        middleImage.setLayoutParams(relParamsMiddleImageSize);
                        rightImage.setLayoutParams(relParamsRightImageSize);
                        relParamsBottomLeftImage.setMargins((int) convertDpToPx(10.0f), 0, 0, (int)convertDpToPx(10));
                        relParamsBottomRightImage.setMargins(0, 0, 0, (int)convertDpToPx(10));
                        bottomLeftImage.setLayoutParams(relParamsBottomLeftImageSize);
                        bottomRightImage.setLayoutParams(relParamsBottomRightImageSize);
                        To.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                        relParamsTO.setMargins(0, (int) convertDpToPx(80.0f), 0 ,0);
                        relParamsGifView.setMargins(0, (int) convertDpToPx(5.0f), 0 ,0);
                         
                         break;
                         
                case "XXXHDPI":
                         
                            relParamsLeftImage.setMargins((int) convertDpToPx(0.0f), 0, 0, (int)convertDpToPx(10));
                            relParamsMiddleImage.setMargins(0, (int)convertDpToPx(0.0f), 0, (int)convertDpToPx(0.0f));
                            relParamsRightImage.setMargins(0, 0, 0, (int)convertDpToPx(0.0f));
                            leftImage.setLayoutParams(relParamsLeftImageSize);
                            middleImage.setLayoutParams(relParamsMiddleImageSize);
                            rightImage.setLayoutParams(relParamsRightImageSize);
                            relParamsBottomLeftImage.setMargins((int) convertDpToPx(10.0f), 0, 0, (int)convertDpToPx(10));
                            relParamsBottomRightImage.setMargins(0, 0, 0, (int)convertDpToPx(10));
                            bottomLeftImage.setLayoutParams(relParamsBottomLeftImageSize);
                            bottomRightImage.setLayoutParams(relParamsBottomRightImageSize);
                            To.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                            relParamsTO.setMargins(0, (int) convertDpToPx(75.0f), 0 ,0);
                            relParamsGifView.setMargins(0, (int) convertDpToPx(5.0f), 0 ,0);
                            
                        break;
                         
                default:

                             break;
                                
            }           
            
            // Toggle starts or pauses the background music
            toggleBmain.setOnClickListener(new View.OnClickListener() {
             
             @Override
             public void onClick(View v) {
                 // Checked starts the looping music or resumes it from where it paused, and
                 // unchecked pauses it. The click animation plays either way.
                 if (toggleBmain.isChecked()) {             

                     v.startAnimation(toggleClickAnim);
                     gd_sound.start();
                     gd_sound.setLooping(true); 
                     
                 } else if (!toggleBmain.isChecked()) {
                     v.startAnimation(toggleClickAnim);
                     gd_sound.pause();
                    
                 }
             }
        
            });
            
            clickMe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Plays the click and stops both players. It then finishes this activity,
                    // opens InteractionActivity and schedules another ad request.
                    button_push.start();
                    clickMe.clearAnimation();
                    gifAnim.reset();

                    int id = v.getId();
                    
                    if (id == R.id.btnClick) {
                    
                        gd_sound.stop();
                        gd_record.stop();
                        Intent intent = new Intent(MainActivity.this,
                                InteractionActivity.class);
                        // finish and startActivity are both queued requests, so this order still
                        // lets the next screen open.
                        finish();
                        startActivity(intent);
                        showAdsRecursive();
                    }

                }
            });

            
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gifAnim.reset();
                    button_push.start();
                    // System.exit ends the process at once, so lifecycle callbacks such as
                    // onDestroy do not run after it.
                    System.exit(0);
                }

            });   
            
        }
             
        // No connection with the trial app code: hide the greeting
        else if (!isInternetWorking() && getVariableAppCode().equals(getString(R.string.trial_app_code))) {        
            
             // Shows the connection warning, then hides the greeting views. INVISIBLE keeps their
             // space in the layout, while GONE on the close button removes it.
             String error = getString(R.string.main_internet_warning);

           
                tToast(error);
            

             
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
                closeBtn = findViewById(R.id.closeMain);
                clickMe=findViewById(R.id.btnClick);
                toggleBmain = findViewById(R.id.toggleB);
                gifView = findViewById(R.id.gif1);
                leftImage = findViewById(R.id.leftscaleHat);
                middleImage = findViewById(R.id.middlescaleHat);
                rightImage = findViewById(R.id.rightscaleHat);
                bottomLeftImage = findViewById(R.id.leftscaleButton);
                bottomRightImage = findViewById(R.id.rightscaleButton);

                clickMe.setVisibility(View.INVISIBLE);
                closeBtn.setVisibility(View.GONE);
                toggleBmain.setVisibility(View.INVISIBLE);
                gifView.setVisibility(View.INVISIBLE);
                leftImage.setVisibility(View.INVISIBLE);
                middleImage.setVisibility(View.INVISIBLE);
                rightImage.setVisibility(View.INVISIBLE);
                middleImage.setVisibility(View.INVISIBLE);
                bottomLeftImage.setVisibility(View.INVISIBLE);
                bottomRightImage.setVisibility(View.INVISIBLE);
            
            // Creating and then stopping a player leaves gd_sound holding a stopped player instead
            // of none.
            gd_sound = MediaPlayer
                    .create(this, R.raw.sounda_sharp_span);
            gd_sound.stop();
        } 
        
        // Runs on every path, including when neither branch above ran, so an ad request is always
        // scheduled. displayAds needs an app code of at least four characters.
        showAdsRecursive();

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdBnr1 != null)
            mAdBnr1.destroy();
        // The players are static, so a recreated screen would keep the old ones playing.
        for (MediaPlayer player : new MediaPlayer[] {gd_sound, gd_record, button_push})
            if (player != null)
                player.release();
            

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean bypass = false;
        // Only the first Back event of a press is consumed. The task moves to the back instead of
        // the activity finishing, so its state survives. Repeated events from a held key go on to
        // super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            moveTaskToBack(true);

            // Same test as in onResume: only offline with the trial app code, or no stored greeting,
            // skips pausing the players. It can cost up to three network requests per Back press.
            if (!toNameKey.equals("") && (isInternetWorking() && getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                    !isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                    isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)))) {

                gd_sound.pause();
                gd_record.pause();
                
              //Switch the music toggle off
                if (toggleBmain.isChecked()) {
                    // With isChecked true the expression gives false, so this always unchecks the
                    // toggle. setChecked does not fire the click listener, so the music is not
                    // touched a second time.
                    toggleBmain.setChecked(!toggleBmain.isChecked() ? true : false);
                }
                
            }
            bypass = true;
        }
        
        if (!bypass) {
            
            return super.onKeyDown(keyCode, event);
            
        } 
        
         return true;
        
    }
    
    /**
     * On both API branches, and on both sides of the package test, the same pause runs when the
     * greeting is active. super.onPause and the banner pause follow once per branch. An empty task
     * list skips the pause but still calls super.
     */
    @Override
    protected void onPause() {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        
         // stuff for Lollipop and above
            Context context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            
        if (!appTasks.isEmpty()) {
                
            // get the info from the currently running task
                ActivityManager.RecentTaskInfo taskInfo = appTasks.get(0).getTaskInfo();
                
                if (!taskInfo.equals(context.getPackageName())) {
                    
                    
                    if (!toNameKey.equals("") && (isInternetWorking() && getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                            !isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                            isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)))) {

                        gd_sound.pause();
                        gd_record.pause();
                      //Switch the music toggle off
                        if (toggleBmain.isChecked()) {
                            toggleBmain.setChecked(!toggleBmain.isChecked() ? true : false);
                        }
                        
                    }
                    
                }
                else { 

                    if (!toNameKey.equals("") && (isInternetWorking() && getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                            !isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                            isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)))) {
                        
                        gd_sound.pause();
                        gd_record.pause();
                      //Switch the music toggle off
                        if (toggleBmain.isChecked()) {
                            toggleBmain.setChecked(!toggleBmain.isChecked() ? true : false);
                        }
                        
                }
                    
             }
                                    
            }

            super.onPause();
            
            if (mAdBnr1 != null)
                mAdBnr1.pause();

        }
        
        else {
            
           // all the old stuff for Kitkat and below
            Context context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns at most the top task.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        
        if (!tasks.isEmpty()) {
        
            // get the info from the currently running task
            ComponentName topActivity = tasks.get(0).topActivity;
            
            if (!topActivity.getPackageName().equals(context.getPackageName())) {

                if (!toNameKey.equals("") && (isInternetWorking() && getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                        !isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                        isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)))) { 

                    gd_sound.pause();
                    gd_record.pause();
                  //Switch the music toggle off
                    if (toggleBmain.isChecked()) {
                        toggleBmain.setChecked(!toggleBmain.isChecked() ? true : false);
                    }
                    
                }
            }

            else { 

                if (!toNameKey.equals("") && (isInternetWorking() && getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                        !isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                        isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)))) { 

                    gd_sound.pause();
                    gd_record.pause();
                  //Switch the music toggle off
                    if (toggleBmain.isChecked()) {
                        toggleBmain.setChecked(!toggleBmain.isChecked() ? true : false);
                    }
                    
                }
            }

        }

        super.onPause();
        
        if (mAdBnr1 != null)
            mAdBnr1.pause();
        }
    
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // An interrupted request, as when the screen is recreated during it, has no results.
        if (grantResults.length == 0)
            return;
        // Only the first result is read, since the request in isStoragePermissionGranted asks for
        // a single permission. A denial closes the app through closeNow.
        if (grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
        } 
        else{
            closeNow();
        }
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
        
        // The banner resumes whether or not the greeting is active.
        if (mAdBnr1 != null)
            mAdBnr1.resume();
        // Reduces to "a greeting is stored, and online or not the trial app code", as in onCreate,
        // which creates the players only then. This test can make up to three blocking network
        // requests on the main thread.
        if (!toNameKey.equals("") && (isInternetWorking() && getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                !isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code)) ||
                isInternetWorking() && !getVariableAppCode().equals(getString(R.string.trial_app_code))))  {
            
            // Before any message, both values are false, so the music starts and the toggle is
            // checked; on the first resume after onCreate the music is already playing and start
            // changes nothing. With a message paused by onPause, recordStopped is true and the
            // player is not playing, so the message resumes and the music stays off.
            if ((gd_record.isPlaying()) == recordStopped) {
             gd_sound.start();
             //Switch the music toggle on
             toggleBmain.setChecked(true);
            }
            
         if ((gd_record.isPlaying()) != recordStopped) {
             gd_record.start();
         }

            }

    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        
        // Coordinates are relative to the touched view and go to getHotspotColor unchanged.
        final int action = ev.getAction();
        final int evX = (int) ev.getX();
        final int evY = (int) ev.getY();
        boolean handledHere = false;

            // findViewById on a view checks the view itself first, so this returns v when v is the
            // cap image and null for any other view.
            ImageView colorableCapView = v.findViewById(R.id.black_and_white);
            if (colorableCapView != null) {
                
                // The tag holds the drawable id of the current cap image, and no tag counts as
                // color_cap.
                Integer hvtag = (Integer) colorableCapView.getTag();
                int hvt = hvtag == null ? R.drawable.color_cap : hvtag;

                switch (action) {
                // Returning true for the down event keeps the gesture's later events, including
                // ACTION_UP, coming to this listener.
                case MotionEvent.ACTION_DOWN:
                    if (hvt == R.drawable.color_cap) {

                        handledHere = true;

                    } else {

                        handledHere = true; 
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    int hotspotColor=getHotspotColor(R.id.hotspot_map, evX, evY);
                    ColorTouchAreas collect = new ColorTouchAreas();

                    // Starts the message only when three things hold: it has not been started yet,
                    // the six-second delay has passed, and closeMatch accepts the sampled color
                    // against red, with 25 as its last argument.
                    if (recordSaved==false && recordReady==true && collect.closeMatch(Color.RED, hotspotColor, 25)) {
                        
                        if ((gd_record.isPlaying()) == recordStopped) { 
                        // Set before the file work. A failed write or prepare clears it again
                        // below, so the red spot can be tried once more.
                        recordSaved=true;
                        // recordMessage holds the message audio as Base64 text. The decoded bytes
                        // go to a cache file so the player can read them through a file
                        // descriptor.
                        byte[] songStream = Base64.decode(recordMessage, Base64.DEFAULT);
                        
                        try {
                            
                            File mp3 = File.createTempFile(
                                    "recordedMessage", "mp3|wav|m4a|ogg|flac", getCacheDir() );
                            mp3.deleteOnExit(); 
  
                            FileOutputStream fos = new FileOutputStream(mp3);
                            fos.write(songStream);
                            fos.close();
                            
                            // reset returns the player to its idle state, which setDataSource
                            // requires, so the message can be loaded again after an earlier play.
                            gd_record.reset();
                            FileInputStream fis = new FileInputStream(mp3);
                            gd_record.setDataSource(fis.getFD());
                            fis.close();
                            
                            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                            // Sets the music stream volume to index 20 with no UI flags, before
                            // playback.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                            // prepare blocks until the file is ready, and a failure throws
                            // IOException into the handler below.
                            gd_record.prepare();
                            gd_record.start();
                            // While the message plays, the hat images, GIF and name are hidden,
                            // and the two bottom images take over with their own animations.
                            gifView.clearAnimation();
                            gifAnim.cancel();
                            gifAnim.reset();
                            gifView.setVisibility(View.INVISIBLE);
                            leftImage.clearAnimation();
                            bottomLeftAnim.cancel();
                            bottomLeftAnim.reset();
                            leftImage.setVisibility(View.INVISIBLE);
                            middleImage.clearAnimation();
                            sideImageAnim.cancel();
                            sideImageAnim.reset();
                            middleImage.setVisibility(View.INVISIBLE);
                            rightImage.clearAnimation();
                            sideImageAnim.cancel();
                            sideImageAnim.reset();
                            rightImage.setVisibility(View.INVISIBLE);
                            bottomLeftImage.setVisibility(View.VISIBLE);
                            bottomLeftImage.startAnimation(bottomLeftAnim);
                            bottomRightImage.setVisibility(View.VISIBLE);
                            bottomRightImage.startAnimation(bottomRightAnim);

                            RunAnimationCombine();
                            To.clearAnimation();
                            toTextAnim.cancel();
                            toTextAnim.reset();
                            To.setVisibility(View.INVISIBLE);


                            
                        } catch (IOException e1) {
                            e1.printStackTrace(); 
                            recordSaved=false;
                            // break leaves the switch and skips the state changes below. The music
                            // keeps playing, the cap image stays, and onTouch returns false.
                            break;
                        }
                        
                            
                            // Reached only when the recording started: the music pauses and the
                            // cap switches to its "records" image.
                            gd_sound.pause();

                            if (toggleBmain.isChecked()) {
                                toggleBmain.setChecked(!toggleBmain.isChecked()? true : false);
                            }

                                                    
                            
                            // The tag is kept equal to the image so later touches read the current
                            // state.
                            colorableCapView.setImageResource(R.drawable.color_cap_records);
                            colorableCapView.setTag(R.drawable.color_cap_records);
                            // Wait for message to complete
                            recordStopped=true;
                            recordFinished=false;
                            // On completion, the music and toggle come back, the next button
                            // appears with gifAnim, and an ad is scheduled. recordReady turns
                            // false, so the red spot stays inert until a white tap restarts the
                            // delay.
                            gd_record.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    
                                    recordStopped=false;
                                    recordFinished=true;
                                    recordReady=false;

                                    if (!toggleBmain.isChecked()) {
                                        toggleBmain.setChecked(true);
                                    }
                                    gd_sound.start();
                                                                        
                                    
                                    clickMe.setVisibility(View.VISIBLE);
                                    clickMe.startAnimation(gifAnim);
                                    showAdsRecursive();

                                }

                            });
                            
                        
                        }
                        
                    }
                    
                        // Checked on every touch release, after the red branch. Any release after
                        // the message ends clears recordFinished, so only the first such release
                        // is tested against white.
                        if (recordFinished) {
                            
                            
                            boolean tapAgain=collect.closeMatch(Color.WHITE, hotspotColor, 25);
                            
                            if (tapAgain) {
                                // Clearing recordSaved lets the red spot play the message again
                                // once the delayed task below sets recordReady.
                                recordSaved=false;
                            colorableCapView.setImageResource(R.drawable.color_cap);
                            colorableCapView.setTag(R.drawable.color_cap);
                            bottomLeftImage.clearAnimation();
                            bottomLeftAnim.cancel();
                            bottomLeftAnim.reset();
                            bottomLeftImage.setVisibility(View.INVISIBLE);
                            bottomRightImage.clearAnimation();
                            bottomRightAnim.cancel();
                            bottomRightAnim.reset();
                            bottomRightImage.setVisibility(View.INVISIBLE);
                            clickMe.clearAnimation();
                            gifAnim.reset();
                            gifAnim.reset();
                            clickMe.setVisibility(View.INVISIBLE);
                            closeBtn.setVisibility(View.GONE);
                            
                                   To.clearAnimation();
                            To.setVisibility(View.VISIBLE);

                            gifAnim.reset();                        

                            leftImage.setVisibility(View.VISIBLE);
                            leftImageAnim.reset();
                            leftImage.clearAnimation();
                            leftImage.startAnimation(leftImageAnim);
                            gifView.setVisibility(View.VISIBLE);
 
                            // Same six-second staging as in onCreate. The middle image is made
                            // visible here because the red branch hid it.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    To.startAnimation(toTextAnim);
                                    gifView.startAnimation(gifAnim);
                                    leftImage.startAnimation(bottomLeftAnim);
                                    recordReady = true;              
                                    middleImage.setVisibility(View.VISIBLE);
                                    middleImage.startAnimation(sideImageAnim);
                                }
                            }, 6000);
                           
                            rightImage.setVisibility(View.VISIBLE);
                            rightImage.startAnimation(sideImageAnim);
                            RunAnimationCombine();
                            
                            // The music restarts with the toggle checked, as after the first
                            // start.
                            if (!toggleBmain.isChecked()) {
                                toggleBmain.setChecked(true);
                            }
                            gd_sound.start();
  
                        }
                            recordFinished=false;
                    }
                    break;
                default:

                    break;

                }
            }
            return handledHere; 
    }
    
    /**
     * Schedules one displayAds call 6000 ms later on the main thread, and it does not repeat by
     * itself. Each call from onCreate, the next button or the completion listener adds another
     * request.
     */
    public void showAdsRecursive() {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              displayAds();
          }
        }, 6000);

    }
    /**
     * Shows a long toast centered on screen, using the application context.
     */
    public void tToast(String toastMessage) {

       
        Toast toast = Toast.makeText(getApplicationContext(), toastMessage,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

}
