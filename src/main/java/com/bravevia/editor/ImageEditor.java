package com.bravevia.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bravevia.catmaker.R;

import java.util.ArrayList;

/**
 * Custom view layering multiple images that can be moved, rotated, scaled and removed
 */
public class ImageEditor extends View implements View.OnTouchListener {
    private static String TAG = "ImageEditor";

    private final long T_DELTA = 250; // touch delta
    // delta-time in ms for a double touch to count

    private class EImage {
        public Bitmap image = null; // the image or whatever

        public PointF position = new PointF(); // position of the image centre, where (0,0) is the top-left corner of the view
        public PointF scale = new PointF(); // the current scale
        public PointF size = new PointF(); // size
        public float rotation = 0; // current rotation (in degrees)

        public EImage(){
        }

        /**
         * The copy shares position, scale and size with the source, so moving or scaling one
         * changes the other.
         */
        public EImage(EImage another){
            // copy it
            image = another.image;
            position = another.position; // pointer to the same point
            scale = another.scale; // same pointer again
            size = another.size;
            rotation = another.rotation;
        }
    }

    // ============== VARIABLES =================

    private ArrayList<EImage> images = new ArrayList<>();

    private Bitmap rotateIcon; // the small icon for rotating the image layer
    private Bitmap closeIcon; // the small icon to close it
    private Bitmap scaleIcon; // the small icon to scale it

    Rect rotaterRect; // the rect for rotating image icon
    Rect scalerRect; // -- for scale
    Rect cancelRect; // -- for close

    Rect rotateIconRect; // the source rect for rotate icon
    Rect closeIconRect; // (hence their sizes)
    Rect scaleIconRect;

    private float sizerSize = 30; // the size of the scale, rotate and other icons
    private float minScale = 0.01f; // the minimum scale

    // ImageEditor mode from the layout; in mode 1 touching selects the nearest layer
    private int EditorMode = 1;
    private int currentLayer = 0; // currently selected layer, -1 when the selection is hidden
    private int mode = 1; // simple mode-flag, one of:
    // 0 - finalized, does not react on user input
    // 1 - editable
    private int oldMode = 1; // the previous mode, for finalizing and back to the work
    private Handler hider = new Handler(); // the timer hiding the selection some time after the touch ends
    private Runnable hiderR = new Runnable() {
        @Override
        public void run() {
            currentLayer = -1; // remove the selection
            invalidate(); // and re-draw
        }
    };


    // variables for moving, rotating and scaling, they're used to keep the old position and stuff
    private PointF oldPosition = null; // where the touch started
    private PointF origPosition = null; // the original position
    private PointF origScale = null; // etc
    private float odifOX, odifOY; // offset of the touch from the image centre when scaling started

    // paint tools
    private Paint paint = new Paint();
    private Paint paintBorder = new Paint();

    // the matrix used for drawing the images
    Matrix matrix = new Matrix();
    private int action = 0; // last action done
    // one of:
    // 0 - nothing happened
    // 1 - move the image
    // 2 - rotate the image
    // 3 - scale the image

    private boolean isInited = false;

    public ImageEditor(Context context) {
        super(context);
        init(null, 0);
    }

    public ImageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ImageEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setLayerType(LAYER_TYPE_SOFTWARE, null); // render in software

        // The indices used below are positions in R.styleable.ImageEditor.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageEditor, defStyle, 0);

        if (a.hasValue(R.styleable.ImageEditor_sizerSize)) // loading the input parameters (must be done with LayoutFiles): sizer size
            sizerSize = a.getDimension(R.styleable.ImageEditor_sizerSize, sizerSize);

        if (a.hasValue(R.styleable.ImageEditor_minScale)) // the minimum scale allowed
            minScale = a.getFloat(R.styleable.ImageEditor_minScale, minScale);

        if (a.hasValue(R.styleable.ImageEditor_mode)) // the mode
            EditorMode = a.getInt(R.styleable.ImageEditor_mode, EditorMode);

        // A drawable that is not a BitmapDrawable fails the cast. The icon stays null, and its
        // handle is neither drawn nor hit-tested.
        try { // dirty hacks so it won't crash when choose bad drawable
            if (a.hasValue(R.styleable.ImageEditor_rotateIcon)) { // the rotate icon
                // (int)sizerSize is cast before doubling, so 30.7 gives a 60 px icon.
                rotateIcon = Bitmap.createScaledBitmap(
                        ((BitmapDrawable) a.getDrawable(R.styleable.ImageEditor_rotateIcon)).getBitmap(), // extract, upscale and cast on needed bitmap
                        (int)sizerSize*2, (int)sizerSize*2, true);
                rotateIconRect = new Rect(0,0,rotateIcon.getWidth(), rotateIcon.getHeight());
            }
        } catch (Exception e){Log.e(TAG, "Unable to load rotate icon. Check that drawable is BitmapDrawable");}

        // the crash-safe samples for loading the close and scale icons
        try {if (a.hasValue(R.styleable.ImageEditor_closeIcon)) {
            closeIcon = Bitmap.createScaledBitmap(((BitmapDrawable) a.getDrawable(R.styleable.ImageEditor_closeIcon)).getBitmap(), (int)sizerSize*2, (int)sizerSize*2, true);
            closeIconRect = new Rect(0,0,closeIcon.getWidth(), closeIcon.getHeight());
        }} catch (Exception e){Log.e(TAG, "Unable to load close icon. Check that drawable is BitmapDrawable");}

        try{if (a.hasValue(R.styleable.ImageEditor_scaleIcon)) {
            scaleIcon = Bitmap.createScaledBitmap(((BitmapDrawable)a.getDrawable(R.styleable.ImageEditor_scaleIcon)).getBitmap(), (int)sizerSize*2, (int)sizerSize*2, true);
            scaleIconRect = new Rect(0,0,scaleIcon.getWidth(), scaleIcon.getHeight());
        }} catch (Exception e){Log.e(TAG, "Unable to load scale icon. Check that drawable is BitmapDrawable"); }

        // the old position
        oldPosition = new PointF(0,0);
        origPosition = new PointF(0,0);
        origScale = new PointF(3,3);

        // the rects are replaced by `setScalers` later
        rotaterRect = new Rect();
        scalerRect = new Rect();
        cancelRect = new Rect();

        // make the paint
        paint.setColor(0xFFFF0000);
        paint.setAntiAlias(true);

        paintBorder.setAntiAlias(true);
        paintBorder.setColor(0xFF000000);
        paintBorder.setStrokeWidth(2);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));

        this.setOnTouchListener(this);
    }

    private void initGraph(){

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode())
            canvas.drawRect(0,0, this.getWidth(), this.getHeight(), paint); // IDE debug
        // The handle rects are first computed at the first draw, once the view has a size.
        if (!isInited){
            initGraph();
            setScalers();
            isInited = true;
        }   // one-time setup

        for (int i = 0; i < images.size(); ++i){
            matrix.reset(); // everything is computed from scratch for each image
            matrix.postTranslate(-images.get(i).size.x*images.get(i).scale.x/2, -images.get(i).size.y*images.get(i).scale.y/2); // to left-upper corner
            matrix.setScale(images.get(i).scale.x, images.get(i).scale.y); // scale
            matrix.postRotate(images.get(i).rotation, images.get(i).size.x*images.get(i).scale.x/2, images.get(i).size.y*images.get(i).scale.y/2); // rotate around the centre
            matrix.postTranslate(images.get(i).position.x - images.get(i).size.x*images.get(i).scale.x/2, images.get(i).position.y - images.get(i).size.y*images.get(i).scale.y/2); // move to the position
            canvas.drawBitmap(images.get(i).image, matrix, paint);
        }

        // the frame and icons for rotating and etc
        if (mode == 1 && currentLayer < images.size() && currentLayer >= 0) {
            // Each handle sits half the scaled image's diagonal away from the centre. For example,
            // a 100x50 image at scale 2 is 200x100, so squaredDiagonal = 50000 and halfDiagonal ≈
            // 111.8.
            float squaredDiagonal = images.get(currentLayer).size.x*images.get(currentLayer).scale.x*images.get(currentLayer).size.x*images.get(currentLayer).scale.x + images.get(currentLayer).size.y*images.get(currentLayer).scale.y*images.get(currentLayer).size.y*images.get(currentLayer).scale.y;
            double halfDiagonal = Math.sqrt(squaredDiagonal)/2;
            // sX and sY are sizerSize along the rotated x-axis. The dashed frame lines are
            // shortened by them only at ends where an icon exists, so a line stops at the icon
            // edge instead of running under it.
            double sX = sizerSize * Math.cos(images.get(currentLayer).rotation/180 * Math.PI);
            double sY = sizerSize * Math.sin(images.get(currentLayer).rotation/180 * Math.PI);

            canvas.drawLine((float)(images.get(currentLayer).position.x + (rotateIcon!=null?sX: 0) + Math.cos((225+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y + (rotateIcon!=null?sY: 0) + Math.sin((225+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal),
                          (float)(images.get(currentLayer).position.x+(closeIcon!=null?-sX: 0)+Math.cos((-45+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y+(closeIcon!=null?-sY: 0)+Math.sin((-45+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal), paintBorder);
            canvas.drawLine((float)(images.get(currentLayer).position.x + (closeIcon!=null?-sY: 0) + Math.cos((-45+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y + (closeIcon!=null?sX: 0) + Math.sin((-45+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal),
                          (float)(images.get(currentLayer).position.x+(scaleIcon!=null?sY: 0)+Math.cos((45+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y+(scaleIcon!=null?-sX: 0)+Math.sin((45+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal), paintBorder);
            canvas.drawLine((float)(images.get(currentLayer).position.x + (scaleIcon!=null?-sX: 0) + Math.cos((45+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y + (scaleIcon!=null?-sY: 0) + Math.sin((45+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal),
                          (float)(images.get(currentLayer).position.x+Math.cos((-225+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y+Math.sin((-225+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal), paintBorder);
            canvas.drawLine((float)(images.get(currentLayer).position.x + (rotateIcon!=null?-sY: 0) + Math.cos((225+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y + (rotateIcon!=null?sX: 0) + Math.sin((225+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal),
                          (float)(images.get(currentLayer).position.x+Math.cos((135+images.get(currentLayer).rotation)/180 * Math.PI)*halfDiagonal),
                          (float)(images.get(currentLayer).position.y+Math.sin((135+images.get(currentLayer).rotation)/180 * Math.PI )*halfDiagonal), paintBorder);
            if (rotateIcon != null) canvas.drawBitmap(rotateIcon, rotateIconRect, rotaterRect, paint);
            if (scaleIcon != null) canvas.drawBitmap(scaleIcon, scaleIconRect, scalerRect, paint);
            if (closeIcon != null) canvas.drawBitmap(closeIcon, closeIconRect, cancelRect, paint);
        }
    }

    /**
     * The last element is drawn last, so moving it to the end puts it on top. It also becomes
     * selected.
     */
    private void bringLayerToFront(int layer){
        final EImage img = images.get(layer);
        images.remove(layer);
        images.add(img);

        currentLayer = images.size()-1;
        invalidate();
    }

    private void chooseLayer(float x, float y){
        // select the shape by X-Y coordinate

        double distance = 999;
        int sel = -1;

        for (int i = 0; i < images.size(); ++i){
            float disX = images.get(i).position.x - x;
            float disY = images.get(i).position.y - y;
            double dis = Math.sqrt(disX*disX + disY*disY);
            if (dis < distance){
                distance = dis;
                sel = i;
            }
        }

        // Only a centre closer than half the view width (and than 999) counts; otherwise the
        // selection and start values are kept.
        if (sel >= 0 && distance < this.getWidth()/2){
            currentLayer = sel;
            setScalers();
            // because more than one image can be put the tap at the once, using just the nearest one

            oldPosition.x = (int)x;
            oldPosition.y = (int)y;

            origPosition.x = images.get(currentLayer).position.x;
            origPosition.y = images.get(currentLayer).position.y;
            origScale.x = images.get(currentLayer).scale.x;
            origScale.y = images.get(currentLayer).scale.y;

            invalidate();
        }
    }

    private long prevTouch = 0;
    private double startHalfDiagonal = 1;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch cancels the pending hide, so the selection stays visible while the user is
        // working.
        hider.removeCallbacks(hiderR); // cancel the pending selection hiding

        // With currentLayer -1 this passes whenever the view is in edit mode. After reset() (layer
        // 0, empty list) touches are ignored until an image is added.
        if (mode == 1 && images.size() > currentLayer) { // do not detect any touch if no image set for modification
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    {
                        final long tTime = System.currentTimeMillis();
                        // On a second down within T_DELTA, the tap only selects. prevTouch is not
                        // updated, so the window is measured from the first tap. action stays 0
                        // from the last ACTION_UP, so the moves that follow do nothing.
                        if (tTime - prevTouch < T_DELTA) {
                            chooseLayer(event.getX(), event.getY());
                            break; // double-tap to choose layer
                        }
                        prevTouch = tTime;
                    }
                    // currentLayer is -1 once the hider has run.
                    if (currentLayer == -1 && EditorMode == 1) { // nothing selected, try the nearest layer
                        chooseLayer(event.getX(), event.getY());
                    }

                    if (currentLayer == -1) { // still nothing selected
                        break;
                    }


                    oldPosition.x = (int) event.getX();
                    oldPosition.y = (int) event.getY();

                    origPosition.x = images.get(currentLayer).position.x;
                    origPosition.y = images.get(currentLayer).position.y;
                    origScale.x = images.get(currentLayer).scale.x;
                    origScale.y = images.get(currentLayer).scale.y;
                    // The handles are tested in the order rotate, scale, cancel, so where they
                    // overlap on a small image rotate wins. A handle without an icon is never hit.
                    if (rotateIcon!=null && isMarkerRotate(event)) {
                        action = 2;
                    } else{
                        if (scaleIcon!=null && isMarkerScale(event)){
                            float squaredDiagonal = images.get(currentLayer).size.x*images.get(currentLayer).scale.x*images.get(currentLayer).size.x*images.get(currentLayer).scale.x + images.get(currentLayer).size.y*images.get(currentLayer).scale.y*images.get(currentLayer).size.y*images.get(currentLayer).scale.y;
                            startHalfDiagonal = Math.sqrt(squaredDiagonal)/2;
                            odifOX = event.getX()-origPosition.x;
                            odifOY = event.getY()-origPosition.y;
                            action = 3;
                        } else {
                            if (closeIcon!=null && isMarkerCancel(event)) {
                                // The new top layer becomes selected; an empty list leaves 0.
                                // action is not set, so moves before the next down do nothing.
                                images.remove(currentLayer);
                                currentLayer = images.size()-1;
                                if (currentLayer < 0) currentLayer = 0;
                                setScalers();
                                invalidate();
                            } else {
                                if (EditorMode == 1) {
                                    chooseLayer(event.getX(), event.getY());
                                }
                                // chooseLayer may switch to a nearer layer and refresh the start
                                // values just recorded above.
                                action = 1;
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE: {
                    // ========================= MOVING THE IMAGE =====================
                    float difX = event.getX() - oldPosition.x;
                    float difY = event.getY() - oldPosition.y;
                    float difOX = event.getX() - origPosition.x;
                    float difOY = event.getY() - origPosition.y;

                    switch (action) {
                        case 1:
                            images.get(currentLayer).position.x = origPosition.x + difX;
                            images.get(currentLayer).position.y = origPosition.y + difY;
                            break;
                        case 2: {
                            // The rotation is the finger's angle around the centre plus 135.
                            // Grabbing the up-left handle of an unrotated image gives atan2 =
                            // -135°, so the rotation stays 0 and does not jump.
                            double angle = Math.atan2(difOY, difOX) * 180 / Math.PI;
                            images.get(currentLayer).rotation = (float) (angle + 135);
                        }
                        break;
                        case 3: {
                            // The scale follows the finger's distance from the centre relative to
                            // the half diagonal taken at the start. With startHalfDiagonal 100 and the
                            // finger 150 away, the new scale is 1.5 × origScale.x. Only the x
                            // scale is used, so both axes stay equal.
                            float newScale = (float) (Math.sqrt(difOX * difOX + difOY * difOY) / startHalfDiagonal) * origScale.x;
                            // The finger must stay on the same side of the centre as when scaling
                            // started, within 90° of its start direction. If it crosses the
                            // centre, or the result is not above minScale, the scale snaps to
                            // minScale.
                            if (newScale > minScale && odifOX * difOX + odifOY * difOY > 0) {
                                images.get(currentLayer).scale.x = newScale;
                                images.get(currentLayer).scale.y = newScale;
                            } else {
                                images.get(currentLayer).scale.x = minScale;
                                images.get(currentLayer).scale.y = minScale;
                            }
                            // over-scale and oscillation on one spot prevention
                        }
                        break;
                    }
                }
                // The handle rects follow the image after every move, so the next hit test matches
                // what is drawn.
                setScalers();
                invalidate();
                break;

                    case MotionEvent.ACTION_UP:
                        hider.removeCallbacks(hiderR);
                        // The selection is hidden 3 s after the finger lifts.
                        hider.postDelayed(hiderR, 3000); // set hider timeout
                        action = 0;
                        break;
            }
        }
        // Always consuming the event keeps MOVE and UP events coming, even when the view is
        // finalized.
        return true;
    }

    private void setScalers(){
        if (currentLayer >= 0 && images.size() > currentLayer) {
            float squaredDiagonal = images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y;
            double halfDiagonal = Math.sqrt(squaredDiagonal) / 2;
            // The handle angles are measured from the rotation, with y growing downwards. At
            // rotation 0, rotate is at 225° (up-left), cancel at -45° (up-right) and scale at 45°
            // (down-right). Each rect is a 2*sizerSize square centred there, which matches the
            // icon bitmaps.
            rotaterRect = new Rect(
                    (int) (images.get(currentLayer).position.x + Math.cos((225 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal - sizerSize),
                    (int) (images.get(currentLayer).position.y + Math.sin((225 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal - sizerSize),
                    (int) (images.get(currentLayer).position.x + Math.cos((225 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal + sizerSize),
                    (int) (images.get(currentLayer).position.y + Math.sin((225 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal + sizerSize)
            );
            scalerRect = new Rect(
                    (int) (images.get(currentLayer).position.x + Math.cos((45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal - sizerSize),
                    (int) (images.get(currentLayer).position.y + Math.sin((45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal - sizerSize),
                    (int) (images.get(currentLayer).position.x + Math.cos((45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal + sizerSize),
                    (int) (images.get(currentLayer).position.y + Math.sin((45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal + sizerSize)
            );
            cancelRect = new Rect(
                    (int) (images.get(currentLayer).position.x + Math.cos((-45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal - sizerSize),
                    (int) (images.get(currentLayer).position.y + Math.sin((-45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal - sizerSize),
                    (int) (images.get(currentLayer).position.x + Math.cos((-45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal + sizerSize),
                    (int) (images.get(currentLayer).position.y + Math.sin((-45 + images.get(currentLayer).rotation) / 180 * Math.PI) * halfDiagonal + sizerSize)
            );
        }
    }

    private boolean isMarkerRotate(MotionEvent event){
        return rotaterRect.contains((int)event.getX(), (int)event.getY());
    }

    private boolean isMarkerScale(MotionEvent event){
        return scalerRect.contains((int)event.getX(), (int)event.getY());
    }

    private boolean isMarkerCancel(MotionEvent event){
        return cancelRect.contains((int)event.getX(), (int)event.getY());
    }

    public void addImageResource(int resource, final float posX, final float posY, final float scX, final float scY, final float rotation){
        this.addImageResource(resource, posX, posY, scX, scY, rotation, 0.5f, 0.5f);
    }

    /**
     * Adds an image from a drawable resource as a new layer
     * @param resource The drawable resource id
     * @param posX the position on the X-axis, range 0..1
     * @param posY the position on the Y-axis, range 0..1
     * @param scX the size relative to the view width, 0 for half of the view
     * @param scY see above, does the same but for y-axis
     * @param rotation the initial rotation (in degrees) of an image
     * @param anchorX the anchor point of image on X-axis 0..1
     * @param anchorY the anchor point of image on Y-axis 0..1
     */
    public void addImageResource(int resource, final float posX, final float posY, final float scX, final float scY, final float rotation, final float anchorX, final float anchorY){
        // A finalized view accepts no new layers.
        if (mode != 1)
            return;
        // If decoding fails, the exception is logged and no layer is added or selected.
        try {
            EImage newImage = new EImage();
            newImage.image = BitmapFactory.decodeResource(this.getContext().getResources(), resource);
            newImage.size = new PointF(newImage.image.getWidth(), newImage.image.getHeight());
            newImage.rotation = rotation;

            // A non-zero scX makes the image width scX × the view width, and 0 means half the
            // view. Taking the min of both axes keeps the aspect ratio and fits both limits. For
            // example, a 1000x800 view with a 200x100 image and zeros gives 2.5 and 4, so the
            // scale is 2.5.
            float unScX = scX!=0? scX*(getWidth()/newImage.size.x) : getWidth()/(newImage.size.x*2);
            float unScY = scY!=0? scY*(this.getHeight()/newImage.size.y) : this.getHeight()/(newImage.size.y*2);

            newImage.scale = new PointF(Math.min(unScX, unScY), Math.min(unScX, unScY));
            // Before layout getWidth() is 0, so the computed scale is 0 and is clamped to minScale
            // here.
            if (newImage.scale.x < minScale || newImage.scale.y < minScale) {
                newImage.scale.x = minScale;
                newImage.scale.y = minScale;
            }

            // The anchor shifts the centre by the scaled size. With anchorX 0, the image's left
            // edge lands at posX × width; with 0.5, the centre does.
            newImage.position = new PointF(
                    this.getWidth() * posX + (0.5f - anchorX)*newImage.scale.x*newImage.size.x,
                    this.getHeight() * posY + (0.5f - anchorY)*newImage.scale.y*newImage.size.y
            );

            images.add(newImage);

            currentLayer = images.size()-1;
            if (currentLayer < 0) currentLayer = 0;
            Log.d(TAG, "Loaded image");
            setScalers();
            invalidate();
        }catch (Exception e){
            Log.e(TAG, "Could not load image " + resource, e);
        }
    }

    public void addImageResource(int resource) {
        if (mode == 1) {
            this.addImageResource(resource, 0.5f, 0.5f, 0, 0, 0); // centered, scaled to half of the view
        }
    }

    public void reset() {
        // currentLayer 0 on an empty list makes onTouch ignore touches until a layer is added.
        currentLayer = 0;
        images.clear();
        mode = 1;
        oldMode = mode;
        hider.removeCallbacks(hiderR);
        hider.postDelayed(hiderR, 3000); // set hider timeout
        invalidate();
    }

    @Override
    public void finalize(){
        // set the image unchangeable to be saved as a single-file image
        oldMode = mode;
        // Mode 0 hides the frame and makes touches and additions ignored. Calling this twice
        // stores 0 in oldMode, so definalize then leaves the view finalized.
        mode = 0;
        invalidate();
    }

    public void definalize(){
        mode = oldMode;
        invalidate();
    }

    public boolean isFinalized(){
        return mode == 0;
    }
}
