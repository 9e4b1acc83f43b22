/*
 * Extends WebView with preference-driven settings, load-state tracking, two-finger zoom and a
 * JavaScript-driven text selection system. Each constructor runs setup, initializeOptions and
 * loadMethods in that order. Touches are converted to page coordinates and sent to the page's
 * android.selection script through javascript: URLs. The script answers through the tsji*
 * callbacks, which position two draggable handle views in a DragLayer overlay and open a
 * QuickAction menu. A long press outside selection opens a page menu of bookmark, share, save,
 * download and screenshot actions. View changes triggered by callbacks are posted through Handlers
 * bound to the thread that built the view.
 */
package com.belnelia.browser.ui.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;
import com.lanrito.androidwebviewselection.TextSelectionJavascriptInterface;
import com.lanrito.androidwebviewselection.TextSelectionJavascriptInterfaceListener;
import com.belnelia.browser.PLShareActivity;
import com.belnelia.browser.R;
import com.belnelia.browser.controllers.Controller;
import com.belnelia.browser.handlerfilter.HandlerFilterLoader;
import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.tools.XiaosuoActivity;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.ApplicationUtils;
import com.belnelia.browser.utils.Constants;
import com.belnelia.browser.utils.IOUtils;
import com.belnelia.browser.utils.ProxySettings;
import com.belnelia.browser.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes several listener roles at once: it is the JavaScript selection listener, the touch and
 * long-click listener for itself, the dismiss listener for both QuickAction menus, and the drag
 * listener for the selection handles.
 */
public class CustomWebView extends WebView implements TextSelectionJavascriptInterfaceListener, View.OnTouchListener, View.OnLongClickListener, QuickAction.OnDismissListener, DragListener {



    /**
     * Saves a bitmap as a PNG in the download folder under the name returned by
     * ApplicationUtils.getNextSaveFilename for picName. An existing file with that name is deleted
     * first. PNG is lossless, so the quality argument of 90 has no effect. The stream is closed in
     * finally and close errors are ignored, but failures while opening, compressing or flushing
     * reach the caller as a Throwable.
     */
    public static void saveBitmap(String picName,Bitmap mBitmap) throws Throwable {
        String nextSaveFilename = ApplicationUtils.getNextSaveFilename(picName);
        File pdir = IOUtils.getDownloadFolder();
        File f = new File(pdir, nextSaveFilename);
        if(f.exists()){ f.delete();}
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } finally {
            try{if(out!=null){out.close();}}catch(IOException e){}
        }
    }
    /**
     * Holds this same instance. The anonymous listeners and menu handlers reach the view through
     * it. Constructors set it and destroy clears it.
     */
    CustomWebView cCustomWebView;

    /**
     * Grabs the currently visible area from the drawing cache. Destroying the cache first makes
     * getDrawingCache rebuild it from the current frame, which depends on
     * setDrawingCacheEnabled(true) in initializeOptions. Any Throwable is swallowed, so callers
     * can get null.
     */
    public static Bitmap captureWebViewVisibleSize(WebView webView){
        Bitmap bitmap= null;
        try{
            webView.destroyDrawingCache();
            bitmap =  webView.getDrawingCache();
        }catch(Throwable e){}
        return bitmap;
    }
    /**
     * Renders the whole page content, not only the visible part, into a new ARGB_8888 bitmap the
     * size of the captured Picture. An empty picture of width or height 0 makes
     * Bitmap.createBitmap throw IllegalArgumentException, and nothing here catches it.
     */
    public static Bitmap captureWebView(WebView webView){
        Picture snapShot = webView.capturePicture();


        Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        snapShot.draw(canvas);
        return bmp;
    }
    /**
     * Draws the activity's whole decor view, including system decorations inside the window, into
     * a bitmap of the same size. The view must already be laid out: a width or height of 0 makes
     * createBitmap throw.
     */
    public static Bitmap captureScreen(Activity context){
        View cv = context.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        cv.draw(canvas);
        return bmp;
    }



    /**
     * Tears the view down step by step and wraps each step in its own try, so a failure in one
     * step does not skip the rest. The overlay is detached, loading stops, the page is replaced
     * with empty HTML, and caches and history are cleared. super.destroy() runs last because the
     * WebView cannot be used after it.
     */
    public @Override void destroy() {
        cCustomWebView = null;
        mContext = null;
        try{removeView(mSelectionDragLayer);
            mSelectionDragLayer = null;}catch(Throwable e){}
        try{stopLoading();}catch(Throwable e){}
        // Loading an empty document replaces the current page, so no script of the old page keeps
        // running while the later cleanup steps execute.
        try{loadDataWithBaseURL(null, "", "text/html", "utf-8", null);}catch(Throwable e){}
        try{   getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);}catch(Throwable e){}
        try{ clearCache(false);}catch(Throwable e){}
        try{
            clearHistory();
            destroyDrawingCache();
            removeAllViews();
            clearView();
            freeMemory();

        }catch(Throwable e){}
        try{

            super.destroy();
        }catch(Throwable e){}
    }


    /**
     * The context passed to the constructor. Density conversions use it to reach the window
     * manager, and proxy setup uses it too. destroy sets it to null.
     */
    public Context mContext;

    /**
     * Overlay that holds the two selection handles. createSelectionLayer inflates it once. It
     * counts as attached only while a selection is active (see isInSelectionMode), and
     * startSelectionModeHandler and endSelectionModeHandler add and remove it.
     */
    protected DragLayer mSelectionDragLayer;
    protected ImageView mStartSelectionHandle;
    /**
     * The handle indices 0 and 1 are stored as Integer tags on the handle views. The touch
     * listener copies the tag into mLastTouchedSelectionHandle, where -1 means no handle has been
     * touched since the last end of selection.
     */
    protected final int SELECTION_START_HANDLE = 0;
    protected ImageView mEndSelectionHandle;
    protected final int SELECTION_END_HANDLE = 1;
    protected int mLastTouchedSelectionHandle = -1;
    protected DragController mDragController;

    /**
     * Selection rectangle in view pixels after zoom scaling, filled by handleSelection from the
     * script's handle bounds. startSelectionModeHandler attaches the overlay only when this is
     * non-null, and endSelectionModeHandler sets it back to null.
     */
    protected Rect mSelectionBounds = null;
    /**
     * Starts as an empty Region in setup.
     */
    protected Region mLastSelectedRegion = null;

    /**
     * Raw range string and selected text from the latest tsjiSelectionChanged callback. The
     * selection menu actions read mSelectedText.
     */
    protected String mSelectedRange = "";
    protected String mSelectedText = "";

    /**
     * mContextMenu is the selection menu built by showContextMenu. mBeforeContextMenu is the
     * long-press page menu built by showBeforeContextMenu. A new instance is created each time the
     * menu is shown.
     */
    protected QuickAction mContextMenu;
    protected QuickAction mBeforeContextMenu;

    public TextSelectionJavascriptInterface mTextSelectionJSInterface = null;
    protected boolean mInSelectionMode = false;
    protected boolean mDragging = false;
    protected boolean mBeforeContextMenuVisible = false;
    /**
     * Guards showContextMenu against opening a second selection menu. Set when it is shown, and
     * cleared by a click, by onDismiss and by endSelectionModeHandler's dismiss.
     */
    protected boolean mContextMenuVisible = false;
    /**
     * Content width in physical pixels, reported by tsjiSetContentWidth. Used as the overlay width
     * so that handles can sit anywhere across the page.
     */
    protected int mContentWidth = 0;
    protected float mCurrentScale = 1.0f;
    /**
     * Defaults to 100. notifyPageFinished forces it back to 100 so that a finished page always
     * reports full progress.
     */
    private int mProgress = 100;
    private boolean mIsLoading = false;
    /**
     * Last URL passed through the loadUrl override of this class. The javascript: selection
     * commands also go through that override and replace it. loadAdSweep uses super.loadUrl and
     * leaves it untouched.
     */
    private String mLoadedUrl;
    /**
     * True once a gesture has moved more than 10 page units on either axis. Long-press selection
     * also sets it true, so the ACTION_UP that ends the long press does not end selection mode.
     */
    public boolean mScrolling = false;
    /**
     * Movement accumulated since the last reset, in page units. It is compared against the
     * threshold of 10 in the ACTION_MOVE branch.
     */
    private float mScrollDiffY = 0;
    /**
     * Last touch position in page coordinates, meaning screen pixels divided by the zoom scale.
     * The selection start command reuses it, and it positions the long-press menu.
     */
    public float mLastTouchY = 0;
    private float mScrollDiffX = 0;
    public float mLastTouchX = 0;
    /**
     * Last ACTION_DOWN position in raw view pixels, kept next to the page-coordinate values.
     */
    public float mLastTouchX1 = 0.0f;
    public float mLastTouchY1 = 0.0f;
    /**
     * Pointer positions for pinch zoom. Old* are set when the second finger lands and after each
     * zoom step, and New* hold the current move event.
     */
    float OldX1, OldY1;
    float OldX2, OldY2;
    float NewX1, NewY1;
    float NewX2, NewY2;
    /**
     * Set on the current view by tsjiGetSource when it loads a generated source page.
     */
    public boolean viewsource = false;

    /**
     * The order matters. setup registers listeners and the JavaScript interface and creates the
     * overlay. initializeOptions then applies preferences and needs Controller.getInstance() and
     * BELNELIA.mMainActivity to be available. loadMethods resolves the reflective methods only
     * once per process.
     */
    public CustomWebView(Context context) {
        super(context);

        cCustomWebView = this;
        mContext = context;
        setup(context);
        initializeOptions();
        loadMethods();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        cCustomWebView = this;
        mContext = context;
        setup(context);
        initializeOptions();
        loadMethods();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        cCustomWebView = this;
        mContext = context;
        setup(context);
        initializeOptions();
        loadMethods();
    }

    /**
     * Records every URL it loads, including javascript: URLs, before passing it on, so
     * getLoadedUrl returns the most recent call made through this method.
     */
    public void loadUrl(String url) {
        mLoadedUrl = url;
        super.loadUrl(url);
    }

    /**
     * Runs the ad-sweep script only when the stored string is a javascript: URL. super.loadUrl is
     * used so that mLoadedUrl keeps the page URL. Any failure, including a null string, is
     * ignored.
     */
    public void loadAdSweep() {
        try {
            if (ApplicationUtils.getAdSweepString(mContext)
                    .startsWith("javascript:")) {
                super.loadUrl(ApplicationUtils.getAdSweepString(mContext));
            }
        } catch (Throwable e) {

        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getProgress() {
        return mProgress;
    }

    public void notifyPageStarted() {
        mIsLoading = true;
    }

    /**
     * Raises the page cache capacity before navigating back. The attempt runs on every back
     * navigation and logs its failure each time.
     */
    public void goBack() {
        setPageCacheCapacity(getSettings());
        super.goBack();

    }

    /**
     * Looks up WebSettingsClassic and its setPageCacheCapacity(int) by reflection and calls it
     * with 5 on the given settings. If the class or method cannot be found, or the settings object
     * is not of that class, the error is only logged.
     */
    protected void setPageCacheCapacity(WebSettings webSettings) {
        try {
            Class<?> c = Class
                    .forName("android.webkit.WebSettingsClassic");
            Method tt = c.getMethod("setPageCacheCapacity", int.class);
            tt.invoke(webSettings, 5);
        } catch (Throwable e) {
            BELNELIA.log(e);
        }
    }

    /**
     * Pairs with notifyPageStarted. Together they drive isLoading, and finishing also forces
     * progress to 100.
     */
    public void notifyPageFinished() {
        mProgress = 100;
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public String getLoadedUrl() {
        return mLoadedUrl;
    }

    public void resetLoadedUrl() {
        mLoadedUrl = null;
    }

    /**
     * Compares case-insensitively against the URL the WebView currently reports. A null argument
     * returns false. A null current URL also gives false, because equalsIgnoreCase(null) is false.
     */
    public boolean isSameUrl(final String url) {
        return (url != null) ? url.equalsIgnoreCase(getUrl()) : false;
    }

    /**
     * Calls the WebView onPause found by loadMethods. If the lookup failed the field is null and
     * nothing happens, and reflection errors are swallowed. doOnResume, doSetFindIsUp and
     * doNotifyFindDialogDismissed follow the same pattern.
     */
    public void doOnPause() {
        if (mOnPauseMethod != null) {
            try {
                mOnPauseMethod.invoke(this);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

    }

    public void doOnResume() {
        if (mOnResumeMethod != null) {
            try {
                mOnResumeMethod.invoke(this);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public void doSetFindIsUp(boolean value) {
        if (mSetFindIsUp != null) {
            try {
                mSetFindIsUp.invoke(this, value);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public void doNotifyFindDialogDismissed() {
        if (mNotifyFindDialogDismissed != null) {
            try {
                mNotifyFindDialogDismissed.invoke(this);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Reaches into the private WebView field mZoomButtonsController and replaces it with a new
     * controller whose zoom controls are set to GONE. The view argument must be a WebView, because
     * the field is set on it. A missing field or a failed set is logged and leaves zoom controls
     * unchanged.
     */
    public void setZoomControlGone(View view) {
        Field field;
        try {
            field = WebView.class.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
                    view);
            mZoomButtonsController.getZoomControls()
                    .setVisibility(View.GONE);
            try {
                field.set(view, mZoomButtonsController);
            } catch (Throwable e) {
                BELNELIA.log(e);
            }
        } catch (Throwable e) {
            BELNELIA.log(e);
        }
    }

    /**
     * Applies the user's browser preferences to the WebSettings. JavaScript is set from the
     * preference here after setup enabled it unconditionally, so disabling JavaScript also stops
     * the selection scripts. A stored zoom or plugin value that is not an enum name makes valueOf
     * throw. For zoom the exception leaves this method. For plugins it is caught.
     */
    @SuppressWarnings("deprecation")
    public void initializeOptions() {
        WebSettings settings = getSettings();
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setJavaScriptEnabled(Controller.getInstance().getPreferences()
                .getBoolean("BrowserEnableJavascript", true));
        settings.setLoadsImagesAutomatically(Controller.getInstance()
                .getPreferences().getBoolean("BrowserEnableImages", true));
        settings.setUseWideViewPort(Controller.getInstance().getPreferences()
                .getBoolean("BrowserUseWideViewPort", true));
        settings.setLoadWithOverviewMode(Controller.getInstance()
                .getPreferences().getBoolean("BrowserLoadWithOverview", true));
        settings.setSaveFormData(Controller.getInstance().getPreferences()
                .getBoolean("BrowserEnableFormData", true));
        settings.setSavePassword(Controller.getInstance().getPreferences()
                .getBoolean("BrowserEnablePasswords", true));
        settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(Controller.getInstance()
                .getPreferences()
                .getString("DefaultZoomLevel", WebSettings.ZoomDensity.MEDIUM.toString())));

        // The user agent is chosen from the first non-empty source in this order: the preference,
        // the WebView default, the http.agent system property, and finally a string built from
        // Build.VERSION.RELEASE and Build.MODEL.
        String cstr = Controller.getInstance().getPreferences()
                .getString("BrowserUserAgent", Constants.USER_AGENT_DEFAULT);
        if(cstr==null||cstr.equals("")){
            cstr = settings.getUserAgentString();
            if(cstr==null||cstr.equals("")){
                cstr = System.getProperty("http.agent");
            }
            if(cstr==null||cstr.equals("")){
                cstr="Dalvik/1.6.0 (Android "+Build.VERSION.RELEASE+"; "+Build.MODEL+")";
            }
        }
        // Adds the app's softnameN/softnameV token exactly once. Example: with agent "X (Android)"
        // there is neither " Mobile " nor " Chrome/", so it becomes "X (Android) N/V". With "...
        // Chrome/30 Mobile Safari", the next block inserts the token before " Mobile ", giving
        // "... Chrome/30 N/V Mobile Safari". " Mobile " takes priority over " Chrome/".
        if(cstr!=null){

            if (cstr.indexOf(" Mobile ")==-1&&cstr.indexOf(" Chrome/")==-1&&cstr.indexOf(BELNELIA.softnameN+"/"+BELNELIA.softnameV)==-1) {
                cstr = cstr + " "+BELNELIA.softnameN+"/"+BELNELIA.softnameV;
            }}
        if(cstr!=null&&(cstr.indexOf(" Mobile ")!=-1||cstr.indexOf(" Chrome/")!=-1)){

            if(cstr.indexOf(" Mobile ")!=-1&&cstr.indexOf(BELNELIA.softnameN+"/"+BELNELIA.softnameV)==-1)cstr=StringUtils.replace(cstr, " Mobile ", " "+BELNELIA.softnameN+"/"+BELNELIA.softnameV+" Mobile ");
            else if(cstr.indexOf(" Chrome/")!=-1&&cstr.indexOf(BELNELIA.softnameN+"/"+BELNELIA.softnameV)==-1)cstr=StringUtils.replace(cstr, " Chrome/", " "+BELNELIA.softnameN+"/"+BELNELIA.softnameV+" Chrome/");
        }
        settings.setUserAgentString(cstr
        );
        // Static, so it always holds the agent computed by the most recently initialized instance,
        // shared across all views.
        userAgent = cstr;
        CookieManager.getInstance().setAcceptCookie(Controller.getInstance()
                .getPreferences().getBoolean("BrowserEnableCookies", true));
        // API level ECLAIR_MR1 and below use the boolean plugin switch. Later levels use a
        // PluginState preference that defaults to ON_DEMAND. Any Throwable, including platforms
        // where these setters do nothing or are missing, is ignored.
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                settings.setPluginsEnabled(Controller.getInstance()
                        .getPreferences()
                        .getBoolean("BrowserEnablePluginsEclair", true));
            } else {
                settings.setPluginState(WebSettings.PluginState.valueOf(Controller
                        .getInstance()
                        .getPreferences()
                        .getString("BrowserEnablePlugins",
                                WebSettings.PluginState.ON_DEMAND.toString())));
            }
        } catch (Throwable e) {

        }
        settings.setSupportZoom(true);

        // Applies or clears the system proxy for the whole process on every initialization, so the
        // last view created decides the proxy state.
        if (Controller.getInstance().getPreferences()
                .getBoolean("BrowserEnableProxySettings", false)) {
            ProxySettings.setSystemProxy(mContext);
        } else {
            ProxySettings.resetSystemProxy(mContext);
        }

        // Lets pages request new windows. With setJavaScriptCanOpenWindowsAutomatically(true)
        // below, scripts can open them without a user gesture.
        settings.setSupportMultipleWindows(true);
        setLongClickable(true);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Required by captureWebViewVisibleSize, which reads getDrawingCache for screenshots and
        // shared previews.
        setDrawingCacheEnabled(true);

        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setSupportZoom(true) ;
        settings.setJavaScriptEnabled(Controller.getInstance().getPreferences()
                .getBoolean("BrowserEnableJavascript", true));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            settings.setPluginsEnabled(Controller.getInstance().getPreferences()
                    .getBoolean("BrowserEnablePluginsEclair", true));
        }
        settings. setJavaScriptCanOpenWindowsAutomatically(true);
        BELNELIA.mMainActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
    }

    /**
     * Reflective handles shared by all instances. They are resolved once, guarded by
     * mBoMethodsLoaded. A null value means the method is not available, and the do* wrappers then
     * do nothing.
     */
    private static Method mOnPauseMethod = null;
    private static Method mOnResumeMethod = null;
    private static Method mSetFindIsUp = null;
    private static Method mNotifyFindDialogDismissed = null;
    private static boolean mBoMethodsLoaded = false;
    public static String userAgent = null;

    /**
     * Before each dispatch, sets a touch listener that forwards to onTouch through cCustomWebView,
     * then dispatches as usual. The WebView's own touch handling therefore always runs after this
     * class's onTouch, which returns false.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return cCustomWebView.onTouch(v, event);
            }
        });
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The lookups for pause/resume and for the find methods are done separately, so if one pair is
     * missing the other pair is still cached. mBoMethodsLoaded is set even when both fail, so a
     * failed lookup is not retried.
     */
    private void loadMethods() {
        if (!mBoMethodsLoaded) {
            try {
                mOnPauseMethod = WebView.class.getMethod("onPause");
                mOnResumeMethod = WebView.class.getMethod("onResume");
            } catch (SecurityException e) {
                mOnPauseMethod = null;
                mOnResumeMethod = null;
            } catch (NoSuchMethodException e) {
                mOnPauseMethod = null;
                mOnResumeMethod = null;
            }
            try {
                mSetFindIsUp = WebView.class.getMethod("setFindIsUp",
                        boolean.class);
                mNotifyFindDialogDismissed = WebView.class
                        .getMethod("notifyFindDialogDismissed");
            } catch (SecurityException e) {
                mSetFindIsUp = null;
                mNotifyFindDialogDismissed = null;
            } catch (NoSuchMethodException e) {
                mSetFindIsUp = null;
                mNotifyFindDialogDismissed = null;
            }
            mBoMethodsLoaded = true;
        }
    }

    /**
     * Returns false in every path, so the WebView still scrolls, zooms and detects long clicks
     * itself. Before returning it runs three stages: a pinch zoom check, an early exit for
     * editable fields, and the selection bookkeeping that forwards touches to the page script when
     * canSelect is set.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // two-finger pinch: zoom by comparing the distance between the pointers
        try{
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if( event .getPointerCount()==2){
                        for (int i=0;i<event.getPointerCount();i++){
                            if(i==0){
                                NewX1=event.getX(i);
                                NewY1=event.getY(i);
                            }
                            else if(i==1){
                                NewX2=event.getX(i);
                                NewY2=event.getY(i);
                            }
                        }

                        // Distances in pixels between the two pointers, before and now. Example:
                        // old 100, new 130 gives a difference of 30, which reaches 25, so zoomIn
                        // runs. The Old* values are then moved to the new positions, so each
                        // further 25 px of spread triggers one more zoom step.
                        float disOld=(float) Math.sqrt(Math.pow(OldX2-OldX1, 2)+Math.pow(OldY2-OldY1, 2));
                        float disNew=(float) Math.sqrt(Math.pow(NewX2-NewX1, 2)+Math.pow(NewY2-NewY1, 2));
                        if(disOld-disNew>=25d){
                            cCustomWebView.zoomOut();
                        }else if(disNew-disOld >=25d){
                            cCustomWebView.zoomIn();

                        }

                        OldX1=NewX1;
                        OldX2=NewX2;
                        OldY1=NewY1;
                        OldY2=NewY2;}

                    break;
                // ACTION_POINTER_2_DOWN is the pointer-down action for pointer index 1, so the
                // baseline is only captured when the second finger is index 1. Movement before
                // that compares against stale or zero Old* values.
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // second pointer down: remember the starting positions
                    if( event .getPointerCount()==2){
                        for (int i=0;i<event.getPointerCount();i++){
                            if(i==0){
                                OldX1=event.getX(i);
                                OldY1=event.getY(i);
                            }
                            else if(i==1){
                                OldX2=event.getX(i);
                                OldY2=event.getY(i);
                            }
                        }

                    }

                    break;
            }}catch(Throwable e){}
        // When the last hit test is an editable text field, return before any selection handling
        // so the field keeps its normal touch behaviour. A failing hit test just continues.
        try{WebView.HitTestResult result = ((WebView) v).getHitTestResult() ;
            if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) return false;}catch(Throwable e){}
        try{BELNELIA.mMainActivity.onTouch(v,event);}catch(Throwable e){}
        // Density cancels out, so xPoint = x / scale. Example: x = 300 px at scale 1.5 gives 200
        // page units, the coordinate system the android.selection script uses.
        float xPoint = getDensityIndependentValue(event.getX(), mContext)
                / getDensityIndependentValue(getScale(), mContext);
        float yPoint = getDensityIndependentValue(event.getY(), mContext)
                / getDensityIndependentValue(getScale(), mContext);

        // Every finger-down is remembered in both page and raw coordinates. The start position is
        // sent to the script only while a selection is active (canSelect), so ordinary browsing
        // sends no JavaScript.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String startTouchUrl = String.format(Locale.US,
                    "javascript:android.selection.startTouch(%f, %f);", xPoint,
                    yPoint);
            mLastTouchX = xPoint;
            mLastTouchY = yPoint;
            mLastTouchX1 = event.getX();
            mLastTouchY1 = event.getY();

            if (canSelect) {
                loadUrl(startTouchUrl);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mScrolling == false) {
                mScrolling = false;
                if (canSelect) {
                    endSelectionMode();
                }
            } else {
                mScrollDiffX = 0;
                mScrollDiffY = 0;
                mScrolling = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mScrollDiffX += (xPoint - mLastTouchX);
            mScrollDiffY += (yPoint - mLastTouchY);

            mLastTouchX = xPoint;
            mLastTouchY = yPoint;

            mScrolling = Math.abs(mScrollDiffX) > 10 || Math
                    .abs(mScrollDiffY) > 10;
        }
        return false;
    }

    /**
     * True while text selection is active. Only the select-and-copy action (id 10) of the
     * long-press menu sets it. endSelectionModeHandler and most other menu actions clear it.
     */
    public boolean canSelect = false;

    /**
     * Editable fields get their default long-press behaviour. Otherwise, when not selecting, the
     * page menu opens. When already selecting, the script's longTouch selects at the last start
     * position, and mScrolling is set so that the finger lift does not end selection.
     */
    @Override
    public boolean onLongClick(View v) {
        try{WebView.HitTestResult result = ((WebView) v).getHitTestResult() ;
            if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) return false;}catch(Throwable e){}
        if (canSelect == false) {
            showBeforeContextMenu(v);
            return true;
        } else {
            loadUrl("javascript:android.selection.longTouch();");
            mScrolling = true;

            return true;
        }

    }

    /**
     * Registers this instance as its own long-click and touch listener. It exposes the selection
     * interface to page scripts under the name that the interface reports, builds the handle
     * overlay, and starts mLastSelectedRegion as an empty Region.
     */
    protected void setup(Context context) {

        setOnLongClickListener(this);
        setOnTouchListener(this);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (mTextSelectionJSInterface == null) {
            mTextSelectionJSInterface = new TextSelectionJavascriptInterface(
                    context, this);
        }
        addJavascriptInterface(mTextSelectionJSInterface,
                mTextSelectionJSInterface.getInterfaceName());

        createSelectionLayer(context);

        Region region = new Region();
        region.setEmpty();
        mLastSelectedRegion = region;
    }

    /**
     * Inflates the overlay without a parent; it is attached later by startSelectionModeHandler.
     * The overlay is registered as the drop target of a new DragController that reports back to
     * this view. Each handle is tagged with its index so drag callbacks can tell which end moved.
     */
    protected void createSelectionLayer(Context context) {
        mSelectionDragLayer = (DragLayer) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.selection_drag_layer, null);

        mDragController = new DragController(context);
        mDragController.setDragListener(this);
        mDragController.addDropTarget(mSelectionDragLayer);
        mSelectionDragLayer.setDragController(mDragController);

        mStartSelectionHandle = (ImageView) mSelectionDragLayer
                .findViewById(R.id.startHandle);
        mStartSelectionHandle.setTag(new Integer(SELECTION_START_HANDLE));
        mEndSelectionHandle = (ImageView) mSelectionDragLayer
                .findViewById(R.id.endHandle);
        mEndSelectionHandle.setTag(new Integer(SELECTION_END_HANDLE));

        // Starts the drag on ACTION_DOWN and records which handle was touched. Returning true then
        // consumes that touch so the WebView does not scroll. Other actions return false and are
        // left to the DragController.
        OnTouchListener handleTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handledHere = false;

                final int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    handledHere = startDrag(v);
                    mLastTouchedSelectionHandle = (Integer) v.getTag();
                }

                return handledHere;
            }
        };

        mStartSelectionHandle.setOnTouchListener(handleTouchListener);
        mEndSelectionHandle.setOnTouchListener(handleTouchListener);
    }

    /**
     * Posts the work instead of doing it directly, so that the view changes run on the looper the
     * Handler was created on. This matters when the call comes from a script callback on another
     * thread.
     */
    public void startSelectionMode() {
        startSelectionModeHandler.sendEmptyMessage(0);
    }

    /**
     * Attaches the overlay only when a selection rectangle is known, then queues the handle
     * positioning. The overlay is sized to the full content. Example: a content height of 2000 at
     * densityDpi 240 (factor 1.5) gives 3000 px, and the width is mContentWidth.
     */
    private Handler startSelectionModeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mSelectionBounds != null) {
                addView(mSelectionDragLayer);
                drawSelectionHandles();

                int height = (int) Math.ceil(getDensityDependentValue(
                        getContentHeight(), mContext));
                ViewGroup.LayoutParams params = mSelectionDragLayer
                        .getLayoutParams();
                params.height = height;
                params.width = mContentWidth;
                mSelectionDragLayer.setLayoutParams(params);
            }
        }
    };

    public void endSelectionMode() {
        endSelectionModeHandler.sendEmptyMessage(0);
    }

    /**
     * Clears selection state in a fixed order: it stops selecting, dismisses a visible selection
     * menu while the view is still attached, drops the bounds and the last handle, tells the
     * script to clear its selection, and detaches the overlay.
     */
    private Handler endSelectionModeHandler = new Handler() {
        public void handleMessage(Message msg) {
            canSelect = false;
            if (getParent() != null && mContextMenu != null
                    && mContextMenuVisible) {
                try {
                    mContextMenu.dismiss();
                } catch (Exception e) {

                }
            }
            mSelectionBounds = null;
            mLastTouchedSelectionHandle = -1;

            loadUrl("javascript: android.selection.clearSelection();");
            removeView(mSelectionDragLayer);
        }
    };

    private void drawSelectionHandles() {
        drawSelectionHandlesHandler.sendEmptyMessage(0);
    }

    /**
     * Places the start handle up and to the left of the selection's top-left corner by its
     * drawable size, then shifts it by fixed offsets of 37 and 80. Example: left 100, top 200 and
     * a drawable of 40×50 give (97, 230). Negative results are clamped to 0.
     */
    private Handler drawSelectionHandlesHandler = new Handler() {
        public void handleMessage(Message msg) {
            MyAbsoluteLayout.LayoutParams startHandleParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle
                    .getLayoutParams();
            startHandleParams.x = mSelectionBounds.left
                    - mStartSelectionHandle.getDrawable()
                    .getIntrinsicWidth();
            startHandleParams.y = mSelectionBounds.top
                    - mStartSelectionHandle.getDrawable()
                    .getIntrinsicHeight();
            startHandleParams.x += 37;
            startHandleParams.y += 80;
            startHandleParams.x = (startHandleParams.x < 0) ? 0
                    : startHandleParams.x;
            startHandleParams.y = (startHandleParams.y < 0) ? 0
                    : startHandleParams.y;
            mStartSelectionHandle.setLayoutParams(startHandleParams);

            MyAbsoluteLayout.LayoutParams endHandleParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle
                    .getLayoutParams();
            // The end handle is anchored at the bottom-right corner and shifted by -37 and +10.
            // Example: right 300, bottom 400 give (263, 410). Negative values are clamped to 0 as
            // well.
            endHandleParams.x = mSelectionBounds.right;
            endHandleParams.y = mSelectionBounds.bottom;
            endHandleParams.x -= 37;
            endHandleParams.y += 10;
            endHandleParams.x = (endHandleParams.x < 0) ? 0 : endHandleParams.x;
            endHandleParams.y = (endHandleParams.y < 0) ? 0 : endHandleParams.y;
            mEndSelectionHandle.setLayoutParams(endHandleParams);
        }
    };

    /**
     * Selection mode means the overlay exists and is attached. The view's own flag fields are not
     * consulted.
     */
    public boolean isInSelectionMode() {
        return mSelectionDragLayer != null
                && mSelectionDragLayer.getParent() != null;
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * The handle view serves as both the drag source and the drag info, and the move action makes
     * the DragController move the view itself within the overlay.
     */
    private boolean startDrag(View v) {
        mDragging = true;

        Object dragInfo = v;
        mDragController.startDrag(v, mSelectionDragLayer, dragInfo,
                DragController.DRAG_ACTION_MOVE);

        return true;
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
    }

    /**
     * Converts both handle positions to page units and sends only the position of the handle being
     * dragged. The conversion is (position - scroll) / scale. Example: x 97, no scroll, scale 1.5
     * give 64.67. Positions at 0 or below on either axis are not sent.
     */
    @Override
    public void onDrag() {
        MyAbsoluteLayout.LayoutParams startHandleParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle
                .getLayoutParams();
        MyAbsoluteLayout.LayoutParams endHandleParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle
                .getLayoutParams();

        float contentZoomLevel = getDensityIndependentValue(getScale(),
                mContext);

        float nativeX = startHandleParams.x - getScrollX();
        float nativeY = startHandleParams.y - getScrollY();
        float nativeX2 = endHandleParams.x - getScrollX();
        float nativeY2 = endHandleParams.y - getScrollY();

        nativeX = (getDensityIndependentValue(nativeX, mContext) / contentZoomLevel);
        nativeY = (getDensityIndependentValue(nativeY, mContext) / contentZoomLevel);
        nativeX2 = (getDensityIndependentValue(nativeX2, mContext) / contentZoomLevel);
        nativeY2 = (getDensityIndependentValue(nativeY2, mContext) / contentZoomLevel);

        if (mLastTouchedSelectionHandle == SELECTION_START_HANDLE
                && nativeX > 0 && nativeY > 0) {
            String saveStartString = String
                    .format(Locale.US,
                            "javascript: android.selection.setStartPos(%f, %f);",
                            nativeX, nativeY);
            loadUrl(saveStartString);
        }

        if (mLastTouchedSelectionHandle == SELECTION_END_HANDLE && nativeX2 > 0
                && nativeY2 > 0) {
            String saveEndString = String.format(Locale.US,
                    "javascript: android.selection.setEndPos(%f, %f);",
                    nativeX2, nativeY2);
            loadUrl(saveEndString);
        }
    }

    /**
     * Repeats the final position update from onDrag when the drag ends, so the script gets the
     * handle's resting position, and then clears mDragging.
     */
    @Override
    public void onDragEnd() {
        MyAbsoluteLayout.LayoutParams startHandleParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle
                .getLayoutParams();
        MyAbsoluteLayout.LayoutParams endHandleParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle
                .getLayoutParams();

        float contentZoomLevel = getDensityIndependentValue(getScale(),
                mContext);

        float nativeX = startHandleParams.x - getScrollX();
        float nativeY = startHandleParams.y - getScrollY();
        float nativeX2 = endHandleParams.x - getScrollX();
        float nativeY2 = endHandleParams.y - getScrollY();

        nativeX = (getDensityIndependentValue(nativeX, mContext) / contentZoomLevel);
        nativeY = (getDensityIndependentValue(nativeY, mContext) / contentZoomLevel);
        nativeX2 = (getDensityIndependentValue(nativeX2, mContext) / contentZoomLevel);
        nativeY2 = (getDensityIndependentValue(nativeY2, mContext) / contentZoomLevel);

        if (mLastTouchedSelectionHandle == SELECTION_START_HANDLE
                && nativeX > 0 && nativeY > 0) {
            String saveStartString = String
                    .format(Locale.US,
                            "javascript: android.selection.setStartPos(%f, %f);",
                            nativeX, nativeY);
            loadUrl(saveStartString);
        }

        if (mLastTouchedSelectionHandle == SELECTION_END_HANDLE && nativeX2 > 0
                && nativeY2 > 0) {
            String saveEndString = String.format(Locale.US,
                    "javascript: android.selection.setEndPos(%f, %f);",
                    nativeX2, nativeY2);
            loadUrl(saveEndString);
        }

        mDragging = false;
    }

    public static void copy(String text, Context context) {
    }

    public static String paste(Context context) {
        return null;
    }

    /**
     * Builds the mail body from text, title or empty text, a blank line, the URL, and a leading
     * line break. Example: title "T", text null and url "u" give the body "\r\nT\r\n\r\nu" and the
     * subject "T -- " followed by the fixed suffix.
     */
    public static void shareToYmail(String title, String text, String url) {
        if ((text == null || text.equals("")) && title != null) {
            text = title;
        }
        if (text == null) {
            text = "";
        }
        if (url != null) {
            text = text + "\r\n\r\n" + url;
        }
        if (!text.equals("")) {

            text = "\r\n" + text;
        }
        String mailTitle = title;
        if (title == null) {
            mailTitle = "";
        }
        BELNELIA.toYMAILWRITE("", mailTitle + " -- " + "来自示例浏览器", text);
    }

    /**
     * Builds the long-press page menu. On a start page, when there is no URL, or when the main
     * activity's murl is null, ishome hides every page-level action. Only the hit-test image or
     * link actions and select-and-copy (id 10) remain. The listener dispatches on the action id,
     * not on the position in the menu.
     */
    protected void showBeforeContextMenu(View v) {
        String tis = null;
        String tiu = null;
        try {
            tis = (cCustomWebView.getTitle());
        } catch (Throwable e) {
        }
        try {
            tiu = (cCustomWebView.getUrl());
        } catch (Throwable e) {
        }
        boolean ishome = false;
        if ((BELNELIA.mMainActivity.murl == null || tiu == null
                || tiu.equals("about:start") || tiu
                .startsWith("file:///android_asset/startpage/")) || tiu.equals("")) {

            ishome = true;
        }
        mBeforeContextMenu = new QuickAction(getContext());
        mBeforeContextMenu.setOnDismissListener(this);

        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("添加书签");
            buttonV.setActionId(1);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("加一句");
            buttonV.setActionId(22);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("签名转朋友圈");
            buttonV.setActionId(15);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("签名转好友");
            buttonV.setActionId(18);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        // The two shareWX actions (ids 16 and 17) are offered only when ApplicationUtils.wxOK is
        // set.
        if (!ishome&& ApplicationUtils.wxOK) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("分享微信朋友圈");
            buttonV.setActionId(17);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome && ApplicationUtils.wxOK) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("分享微信好友");
            buttonV.setActionId(16);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("分享邮件");
            buttonV.setActionId(3);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("分享到应用");
            buttonV.setActionId(2);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("投诉广告");
            buttonV.setActionId(21);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("查看源码");
            buttonV.setActionId(20);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("保存网页");
            buttonV.setActionId(4);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("另存文本");
            buttonV.setActionId(5);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        if (!ishome) {
            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("截取屏幕");
            buttonV.setActionId(13);
            mBeforeContextMenu.addActionItem(buttonV);
        }
        // Actions for the element under the finger: an image adds ids 6, 7 and 19, and a link adds
        // ids 8, 12 and 9. A failing hit test only leaves these out.
        try {
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            final int resultType = result.getType();
            if (resultType == WebView.HitTestResult.IMAGE_TYPE) {
                ActionItem buttonV = new ActionItem();
                buttonV.setTitle("打开图片");
                buttonV.setActionId(6);
                mBeforeContextMenu.addActionItem(buttonV);
                ActionItem buttonV1 = new ActionItem();
                buttonV1.setTitle("下载图片");
                buttonV1.setActionId(7);
                mBeforeContextMenu.addActionItem(buttonV1);
                ActionItem buttonV2 = new ActionItem();
                buttonV2.setTitle("分享图片");
                buttonV2.setActionId(19);
                mBeforeContextMenu.addActionItem(buttonV2);

            }
            if (resultType == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                ActionItem buttonV = new ActionItem();
                buttonV.setTitle("打开链接");
                buttonV.setActionId(8);
                mBeforeContextMenu.addActionItem(buttonV);
                ActionItem buttonV1 = new ActionItem();
                buttonV1.setTitle("新页打开");
                buttonV1.setActionId(12);
                mBeforeContextMenu.addActionItem(buttonV1);
                ActionItem buttonV2 = new ActionItem();
                buttonV2.setTitle("下载链接");
                buttonV2.setActionId(9);
                mBeforeContextMenu.addActionItem(buttonV2);
            }
        } catch (Throwable e) {

        }

        if (!ishome) {
            ActionItem button = new ActionItem();
            button.setTitle("复制链接");
            button.setActionId(11);
            mBeforeContextMenu.addActionItem(button);
        }
        if (!ishome) {
            ActionItem button = new ActionItem();
            button.setTitle("获取全本");
            button.setActionId(14);
            mBeforeContextMenu.addActionItem(button);
        }
        // Select-and-copy is always offered, even on start pages, because it only needs the
        // current document.
        ActionItem button = new ActionItem();
        button.setTitle("选择复制");
        button.setActionId(10);
        mBeforeContextMenu.addActionItem(button);
        mBeforeContextMenu
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        String tis = null;
                        String tiu = null;
                        // Each branch reads the title and URL again at click time, and most
                        // branches first clear canSelect. Id 1 bookmarks the long-pressed view's
                        // title and URL.
                        if (actionId == 1) {
                            canSelect = false;
                            BELNELIA.addBookmark(((WebView) v).getTitle(), ((WebView) v)
                                    .getUrl());
                        } else if (actionId == 22) {
                            Intent intent = new Intent(BELNELIA.mMainActivity,PLShareActivity.class);
                            intent.putExtra("Url", (cCustomWebView.getUrl()));

                            BELNELIA.mMainActivity.startActivity(intent);
                        } else if (actionId == 16) {

                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                tiu = "http://www."+BELNELIA.servername;
                            }
                            ApplicationUtils.shareWX(0,tis,tiu,null,captureWebViewVisibleSize(cCustomWebView));
                        } else if (actionId == 17) {

                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                tiu = "http://www."+BELNELIA.servername;
                            }
                            ApplicationUtils.shareWX(1,tis,tiu,null,captureWebViewVisibleSize(cCustomWebView));
                        } else if (actionId == 2) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                tiu = "http://www."+BELNELIA.servername;
                            }
                            ApplicationUtils.sharePage(BELNELIA.mMainActivity, tis, tiu);
                        } else if (actionId == 3) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                tiu = "http://www."+BELNELIA.servername;
                            }
                            CustomWebView.shareToYmail(tis, tis, tiu);
                        } else if (actionId == 4) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tis==null||tis.trim().equals("")){tis=tiu;}

                            if (tiu != null
                                    && !tiu.equals("about:start")&& !tiu.startsWith("file:///android_asset/startpage/")
                                    ) {

                                BELNELIA.mMainActivity.doDownloadStart(tiu, null,
                                        "name=\"" + tis + ".html\"", null, 0,
                                        false, false, true);
                            }
                        } else if (actionId == 5) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }

                            if (tiu != null
                                    && !tiu.equals("about:start")&& !tiu.startsWith("file:///android_asset/startpage/")
                                    ) {

                                BELNELIA.mMainActivity.doDownloadStart(tiu, null,
                                        "name=\"" + tis + ".txt\"", null, 0,
                                        false, true, true);
                            }
                        } else if (actionId == 15) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tis==null||tis.trim().equals("")){tis =tiu;}
                            if (tiu != null
                                    && !tiu.equals("about:start")&& !tiu.startsWith("file:///android_asset/startpage/")
                                    ) {

                                BELNELIA.mMainActivity.doDownloadStart(tiu, null,
                                        "name=\"" + tis + ".html\"", null, 0,
                                        false, false, true,true,"1",null,null);
                            }

                        } else if (actionId == 18) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tis==null||tis.trim().equals("")){tis =tiu;}
                            if (tiu != null
                                    && !tiu.equals("about:start")&& !tiu.startsWith("file:///android_asset/startpage/")
                                    ) {

                                BELNELIA.mMainActivity.doDownloadStart(tiu, null,
                                        "name=\"" + tis + ".html\"", null, 0,
                                        false, false, true,true,"0",null,null);
                            }

                        } else if (actionId == 6) {
                            canSelect = false;
                            HitTestResult result = getHitTestResult();
                            if (result.getType() == HitTestResult.IMAGE_TYPE) {
                                BELNELIA.mMainActivity.navigateToUrl(result.getExtra());
                            }
                        } else if (actionId == 7) {
                            canSelect = false;
                            HitTestResult result = getHitTestResult();
                            if (result.getType() == HitTestResult.IMAGE_TYPE) {
                                BELNELIA.mMainActivity.doDownloadStart(result.getExtra(), null,
                                        null, null, 0, true, cCustomWebView.getUrl());
                            }
                        } else if (actionId == 19) {
                            canSelect = false;
                            HitTestResult result = getHitTestResult();
                            if (result.getType() == HitTestResult.IMAGE_TYPE) {
                                BELNELIA.mMainActivity.doDownloadStart(result.getExtra(), null,
                                        null, null, 0, true, false, true);
                            }
                        } else if (actionId == 20) {
                            canSelect = false;
                            try {
                                HandlerFilterLoader.doHandlerFilter("belnelia:getadsweep?fdo=true", true);
                            } catch (Throwable e) {
                            }

                            loadUrl(TextSelectionJavascriptInterface.getSourceJS);

                        } else if (actionId == 21) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }
                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tis==null||tis.trim().equals("")){tis =tiu;}

                            if (tiu != null
                                    && !tiu.equals("about:start")&& !tiu.startsWith("file:///android_asset/startpage/")
                                    ) {

                                BELNELIA.toSHEHUHELP("帮助去掉这个页面的广告显示:\r\n"+"主题:"+tis+"\r\n"+"URL:"+tiu+"\r\n"+"反馈人:"+BELNELIA.username );
                            }

                        } else if (actionId == 8) {
                            canSelect = false;
                            final HitTestResult result = getHitTestResult();
                            final int resultType = result.getType();
                            if (resultType == HitTestResult.ANCHOR_TYPE
                                    || resultType == HitTestResult.IMAGE_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                BELNELIA.mMainActivity.navigateToUrl(result.getExtra());
                            }
                        } else if (actionId == 9) {
                            canSelect = false;
                            final HitTestResult result = getHitTestResult();
                            final int resultType = result.getType();
                            if (resultType == HitTestResult.ANCHOR_TYPE
                                    || resultType == HitTestResult.IMAGE_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                BELNELIA.mMainActivity.doDownloadStart(result.getExtra(), null, null, null, 0, true, cCustomWebView.getUrl());
                            }
                        } else if (actionId == 11) {
                            canSelect = false;
                            final HitTestResult result = getHitTestResult();
                            final int resultType = result.getType();

                            if (resultType == HitTestResult.IMAGE_TYPE
                                    || resultType == HitTestResult.ANCHOR_TYPE
                                    || resultType == HitTestResult.IMAGE_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                ApplicationUtils.copyTextToClipboard(BELNELIA.mMainActivity, result.getExtra(),
                                        BELNELIA.mMainActivity.getString(R.string.Commons_UrlCopyToastMessage));
                            } else {
                                ApplicationUtils
                                        .copyTextToClipboard(BELNELIA.mMainActivity,
                                                cCustomWebView.getUrl(),
                                                BELNELIA.mMainActivity.getString(R.string.Commons_UrlCopyToastMessage));
                            }
                        } else if (actionId == 12) {
                            canSelect = false;
                            final HitTestResult result = getHitTestResult();
                            final int resultType = result.getType();
                            if (resultType == HitTestResult.ANCHOR_TYPE
                                    || resultType == HitTestResult.IMAGE_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_ANCHOR_TYPE
                                    || resultType == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                BELNELIA.mMainActivity.addTab(false, BELNELIA.mMainActivity.mViewFlipper
                                        .getDisplayedChild(), null);
                                BELNELIA.mMainActivity.navigateToUrl(result.getExtra());

                            }
                        } else if (actionId == 13) {
                            canSelect = false;
                            try {
                                tis = (cCustomWebView.getTitle());
                            } catch (Throwable e) {
                            }

                            try {
                                tiu = (cCustomWebView.getUrl());
                            } catch (Throwable e) {
                            }
                            if(tis==null||tis.trim().equals("")){tis =tiu;}
                            try {
                                String picName = ApplicationUtils.getNextSaveFilename(tis + ".png");
                                File pdir = IOUtils.getDownloadFolder();
                                File f = new File(pdir, picName);

                                Bitmap mBitmap =captureWebViewVisibleSize(cCustomWebView);
                                saveBitmap(tis + ".png", mBitmap);
                                mBitmap.recycle();
                                final DownloadItem item = new DownloadItem(null, f.getAbsolutePath(), "");
                                item.onFinished();
                                Controller.getInstance().addToDownload(item);
                                BELNELIA.mMainActivity.alertBox(picName + " 保存截图成功 ", null, true);
                            } catch (Throwable tt) {
                                BELNELIA.mMainActivity.alertBox("保存截图失败" + tt.getMessage(), null, true);
                            }

                        } else if (actionId == 14) {
                            canSelect = false;
                            if (XiaosuoActivity.INSTANCE != null
                                    && !XiaosuoActivity.INSTANCE.isStopped
                                    && XiaosuoActivity.INSTANCE.sbf != null) {
                                new AlertDialog.Builder(BELNELIA.mMainActivity)

                                        .setTitle("原来正运行中确认要重新开始吗?")
                                        .setMessage(
                                                "原来链接: "
                                                        + XiaosuoActivity.INSTANCE.xiaosuotitle
                                                        .getText().toString() + "\r\n"
                                                        + "现在链接: "
                                                        + cCustomWebView.getTitle())
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // OK stops the running task, blocks the calling
                                                        // thread for 3 seconds, clears the shared buffer,
                                                        // and starts again from the current page.
                                                        if (!XiaosuoActivity.INSTANCE.isStopped) {
                                                            XiaosuoActivity.INSTANCE.isStopped = true;
                                                            try {
                                                                Thread.sleep(3000);
                                                            } catch (Throwable e) {
                                                            }
                                                        }
                                                        if (XiaosuoActivity.INSTANCE.sbf != null) {
                                                            XiaosuoActivity.INSTANCE.sbf.setLength(0);
                                                        }

                                                        Intent dde = new Intent(
                                                                BELNELIA.mMainActivity
                                                                        .getApplicationContext(),
                                                                XiaosuoActivity.class);
                                                        dde.putExtra("Url",
                                                                (cCustomWebView.getUrl()));

                                                        BELNELIA.mMainActivity
                                                                .startActivity(dde);

                                                    }
                                                })
                                        .setNegativeButton(android.R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        Intent dde = new Intent(
                                                                BELNELIA.mMainActivity
                                                                        .getApplicationContext(),
                                                                XiaosuoActivity.class);
                                                        dde.putExtra("Url",
                                                                (cCustomWebView.getUrl()));
                                                        // Cancel resumes the previous run from lastGoodUrl,
                                                        // then lastUrl, then firstUrl. The else branch
                                                        // always overwrites the current-page extra set just
                                                        // above, so the previous run's URL is the one sent.
                                                        if (XiaosuoActivity.INSTANCE.lastGoodUrl != null) {
                                                            dde.putExtra("Url",
                                                                    XiaosuoActivity.INSTANCE.lastGoodUrl);
                                                        } else if (XiaosuoActivity.INSTANCE.lastUrl != null) {
                                                            dde.putExtra("Url",
                                                                    XiaosuoActivity.INSTANCE.lastUrl);
                                                        } else {
                                                            dde.putExtra("Url",
                                                                    XiaosuoActivity.INSTANCE.firstUrl);
                                                        }
                                                        if (XiaosuoActivity.INSTANCE.sbf != null) {
                                                            XiaosuoActivity.INSTANCE.sbf.setLength(0);
                                                        }
                                                        BELNELIA.mMainActivity
                                                                .startActivity(dde);
                                                        dialog.cancel();
                                                    }
                                                }).create().show();

                            } else {
                                Intent dde = new Intent(
                                        BELNELIA.mMainActivity.getApplicationContext(),
                                        XiaosuoActivity.class);
                                dde.putExtra("Url", (cCustomWebView.getUrl()));
                                BELNELIA.mMainActivity.startActivity(dde);
                            }
                        } else if (actionId == 10) {
                            String js1 = " if(\"undefined\" == typeof jQuery) {  "
                                    + ApplicationUtils.getjqueryString(BELNELIA.mMainActivity)
                                    + "}";
                            loadUrl("javascript:" + js1);
                            String js2 = " if(\"undefined\" == typeof ymeaebrowserrangycore) {  "
                                    + ApplicationUtils.getrangycoreString(BELNELIA.mMainActivity)
                                    + "}";
                            loadUrl("javascript:" + js2);
                            String js3 = " if(\"undefined\" == typeof ymeaebrowserrangyserializer) {  "
                                    + ApplicationUtils.getrangyserializerString(BELNELIA.mMainActivity)
                                    + "}";
                            loadUrl("javascript:" + js3);
                            String js4 = " if(\"undefined\" == typeof ymeaebrowserandroidselection) {  "
                                    + ApplicationUtils.getandroidselectionString(BELNELIA.mMainActivity)
                                    + "}";
                            loadUrl("javascript:" + js4);

                            canSelect = true;
                            String startTouchUrl = String
                                    .format(Locale.US,
                                            "javascript:android.selection.startTouch(%f, %f);",
                                            mLastTouchX, mLastTouchY);
                            loadUrl(startTouchUrl);
                            loadUrl("javascript:android.selection.longTouch();");
                            mScrolling = true;
                        }

                        // Reset on every click. A dismissal without a click leaves it true,
                        // because onDismiss clears only the selection menu flag.
                        mBeforeContextMenuVisible = false;
                    }
                });
        // Anchors the menu with a rectangle from the last touch x, in page units, to a fixed right
        // edge of 300, and from the top to the last touch y.
        mBeforeContextMenuVisible = true;
        mBeforeContextMenu.show(this, new Rect((int) mLastTouchX, 0,
                300, (int) mLastTouchY));
    }

    /**
     * Opens only when no selection menu is showing and the rectangle has positive width, so a
     * collapsed selection shows no menu. Ids 9 and 10 require wxOK.
     */
    protected void showContextMenu(Rect displayRect) {
        if (!mContextMenuVisible && (displayRect.right > displayRect.left)) {
            mContextMenu = new QuickAction(getContext());
            mContextMenu.setOnDismissListener(this);

            ActionItem buttonOne = new ActionItem();
            buttonOne.setTitle("复制");
            buttonOne.setActionId(1);
            mContextMenu.addActionItem(buttonOne);

            if (ApplicationUtils.wxOK) {
                ActionItem buttonV = new ActionItem();
                buttonV.setTitle("分享微信朋友圈");
                buttonV.setActionId(9);
                mContextMenu.addActionItem(buttonV);
            }
            if (ApplicationUtils.wxOK) {
                ActionItem buttonV = new ActionItem();
                buttonV.setTitle("分享微信好友");
                buttonV.setActionId(10);
                mContextMenu.addActionItem(buttonV);
            }
            ActionItem buttonOne1 = new ActionItem();
            buttonOne1.setTitle("分享微博");
            buttonOne1.setActionId(11);
            mContextMenu.addActionItem(buttonOne1);

            ActionItem buttonOne11 = new ActionItem();
            buttonOne11.setTitle("分享应用");
            buttonOne11.setActionId(5);
            mContextMenu.addActionItem(buttonOne11);

            ActionItem buttonV = new ActionItem();
            buttonV.setTitle("分享邮件");
            buttonV.setActionId(8);
            mContextMenu.addActionItem(buttonV);
            ActionItem button4 = new ActionItem();
            button4.setTitle("搜索及翻译");
            button4.setActionId(4);
            mContextMenu.addActionItem(button4);

            ActionItem buttonTwo = new ActionItem();
            buttonTwo.setTitle("添加到书签");
            buttonTwo.setActionId(2);
            mContextMenu.addActionItem(buttonTwo);

            ActionItem buttonThree = new ActionItem();
            buttonThree.setTitle("添加到记事本");
            buttonThree.setActionId(3);
            mContextMenu.addActionItem(buttonThree);

            mContextMenu
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos,
                                                int actionId) {
                            // Runs for every action before the dispatch. Actual clipboard copying
                            // is done by ApplicationUtils in the id 1 branch.
                            copy(mSelectedText, mContext);
                            String tis = null;
                            String tiu = null;
                            if (actionId == 1) {
                                ApplicationUtils
                                        .copyTextToClipboard(BELNELIA.mMainActivity,
                                                mSelectedText,
                                                "选择的内容已经复制到剪贴板");
                            } else if (actionId == 8) {
                                try {
                                    tis = (cCustomWebView.getTitle());
                                } catch (Throwable e) {
                                }
                                try {
                                    tiu = (cCustomWebView.getUrl());
                                } catch (Throwable e) {
                                }
                                if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                    tiu = "http://www."+BELNELIA.servername;
                                }

                                CustomWebView.shareToYmail(tis, mSelectedText, tiu);
                            } else if (actionId == 2) {
                                BELNELIA.addBookmark(
                                        mSelectedText,
                                        cCustomWebView
                                                .getUrl());

                            } else if (actionId == 3) {
                                BELNELIA.addNotebook(
                                        cCustomWebView
                                                .getTitle(),
                                        mSelectedText,
                                        cCustomWebView
                                                .getUrl());

                            } else if (actionId == 4) {
                                BELNELIA.addSearch(
                                        mSelectedText,
                                        cCustomWebView
                                                .getUrl());

                            } else if (actionId == 9) {

                                try {
                                    tis = (mSelectedText);
                                } catch (Throwable e) {
                                }
                                try {
                                    tiu = (cCustomWebView.getUrl());
                                } catch (Throwable e) {
                                }
                                if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                    tiu = "http://www."+BELNELIA.servername;
                                }
                                ApplicationUtils.sharePage(BELNELIA.mMainActivity, tis, tiu,"WX1");
                            } else if (actionId == 10) {
                                try {
                                    tis = (mSelectedText);
                                } catch (Throwable e) {
                                }
                                try {
                                    tiu = (cCustomWebView.getUrl());
                                } catch (Throwable e) {
                                }
                                if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                    tiu = "http://www."+BELNELIA.servername;
                                }
                                ApplicationUtils.sharePage(BELNELIA.mMainActivity, tis, tiu,"WX0");
                            } else if (actionId == 11) {
                                try {
                                    tis = (mSelectedText);
                                } catch (Throwable e) {
                                }
                                try {
                                    tiu = (cCustomWebView.getUrl());
                                } catch (Throwable e) {
                                }
                                if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                    tiu = "http://www."+BELNELIA.servername;
                                }
                                ApplicationUtils.sharePage(BELNELIA.mMainActivity, tis, tiu,"WX9");
                            }
                            else if (actionId == 5) {
                                try {
                                    tis = (mSelectedText);
                                } catch (Throwable e) {
                                }
                                try {
                                    tiu = (cCustomWebView.getUrl());
                                } catch (Throwable e) {
                                }
                                if(tiu!=null&&(tiu.equals("about:start")||tiu.startsWith("file:///android_asset/startpage/"))){
                                    tiu = "http://www."+BELNELIA.servername;
                                }
                                ApplicationUtils.sharePage(BELNELIA.mMainActivity, tis, tiu);
                            }
                            mContextMenuVisible = false;
                        }
                    });
            mContextMenuVisible = true;
            mContextMenu.show(this, displayRect);
        }
    }

    /**
     * Shared by both QuickAction menus, but it only clears the selection menu's flag, which lets
     * showContextMenu open again.
     */
    public void onDismiss() {
        mContextMenuVisible = false;
    }

    public void tsjiJSError(String error) {

    }

    public void tsjiStartSelectionMode() {
        startSelectionMode();
    }

    public void tsjiEndSelectionMode() {
        endSelectionMode();
    }

    /**
     * Updates the handles first, then opens the menu. Unparseable menu bounds give null and no
     * menu.
     */
    public void tsjiSelectionChanged(String range, String text,
                                     String handleBounds, String menuBounds) {
        handleSelection(range, text, handleBounds);

        Rect displayRect = getContextMenuBounds(menuBounds);
        if (displayRect != null) {
            showContextMenu(displayRect);
        }
    }

    /**
     * Scales the reported CSS width to pixels. Example: 980 at densityDpi 240 gives 1470.
     */
    public void tsjiSetContentWidth(float contentWidth) {
        mContentWidth = (int) getDensityDependentValue(contentWidth, mContext);
    }

    /**
     * Works on the main activity's current web view, not on this instance. It opens a new tab
     * unless already viewing source. The text is HTML-escaped, each newline gets a <br/>, and the
     * result is loaded with base "view-source:" plus the URL read before the new tab was added.
     */
    public void tsjiGetSource(String text) {
        String curl = BELNELIA.mMainActivity.mCurrentWebView.getUrl();
        if (curl != null && !curl.startsWith("view-source:")) {
            BELNELIA.mMainActivity.addTab(false);
        }
        String src = "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><div style=\"word-break:break-all;margin: 0 auto;padding:0px;line-height:20px;font-size:16px;width:98%,min-width:300px\">"
                + StringUtils.replace(StringUtils.escapeHTMLTags(text), "\n", "\n<br/>") + "</div></body></html>";
        BELNELIA.mMainActivity.mCurrentWebView.viewsource = true;
        BELNELIA.mMainActivity.mCurrentWebView.loadDataWithBaseURL("view-source:" + curl, src, "text/html", "UTF-8", null);
    }

    /**
     * Handle bounds arrive as JSON in page units. Density cancels, so each edge is value × scale.
     * Example: left 100 at scale 1.5 gives 150 px. Malformed JSON is printed and leaves the
     * previous selection untouched. Otherwise selection mode starts if needed, and the handles are
     * repositioned through a posted message.
     */
    protected void handleSelection(String range, String text,
                                   String handleBounds) {
        try {
            JSONObject selectionBoundsObject = new JSONObject(handleBounds);
            float scale = getDensityIndependentValue(getScale(), mContext);

            Rect handleRect = new Rect();
            handleRect.left = (int) (getDensityDependentValue(
                    selectionBoundsObject.getInt("left"), getContext()) * scale);
            handleRect.top = (int) (getDensityDependentValue(
                    selectionBoundsObject.getInt("top"), getContext()) * scale);
            handleRect.right = (int) (getDensityDependentValue(
                    selectionBoundsObject.getInt("right"), getContext()) * scale);
            handleRect.bottom = (int) (getDensityDependentValue(
                    selectionBoundsObject.getInt("bottom"), getContext()) * scale);

            mSelectionBounds = handleRect;
            mSelectedRange = range;
            mSelectedText = text;

            if (isInSelectionMode() == false) {
                startSelectionMode();
            }

            drawSelectionHandles();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Widens the menu area by 25 page units above and below before scaling. Example: top 200 at
     * scale 1.5 gives (200 - 25) × 1.5 = 262. Malformed JSON returns null, and the caller then
     * shows no menu.
     */
    protected Rect getContextMenuBounds(String menuBounds) {
        Rect displayRect = null;

        try {
            JSONObject menuBoundsObject = new JSONObject(menuBounds);
            float scale = getDensityIndependentValue(getScale(), mContext);

            displayRect = new Rect();
            displayRect.left = (int) (getDensityDependentValue(
                    menuBoundsObject.getInt("left"), getContext()) * scale);
            displayRect.top = (int) (getDensityDependentValue(
                    menuBoundsObject.getInt("top") - 25, getContext()) * scale);
            displayRect.right = (int) (getDensityDependentValue(
                    menuBoundsObject.getInt("right"), getContext()) * scale);
            displayRect.bottom = (int) (getDensityDependentValue(
                    menuBoundsObject.getInt("bottom") + 25, getContext()) * scale);
        } catch (JSONException e) {
            e.printStackTrace();
            displayRect = null;
        }
        return displayRect;
    }

    /**
     * Converts density-independent units to pixels using densityDpi / 160, the platform's baseline
     * density. Example: 240 dpi gives 1.5, so 10 becomes 15. The metrics are read again on each
     * call.
     */
    public float getDensityDependentValue(float val, Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float mDensity = metrics.densityDpi / 160.0f;

        return mDensity * val;
    }

    /**
     * The inverse of getDensityDependentValue: divides by densityDpi / 160, so 15 becomes 10 at
     * 240 dpi. Applying both to the same value returns the original.
     */
    public float getDensityIndependentValue(float val, Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float mDensity = metrics.densityDpi / 160.0f;

        return val / mDensity;
    }
}
