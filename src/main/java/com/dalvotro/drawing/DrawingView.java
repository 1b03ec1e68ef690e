/*
 * A touch drawing surface: UI-thread touch events record freehand strokes, shapes, area fills,
 * stamped bitmaps and typed text into parallel lists, and a background DrawingThread repaints
 * everything into the offscreen rootBitmap and copies it to the surface about every 10 ms. The
 * current FancyPaint.Effect decides how a touch is read, which lists grow, and which lists undo
 * and redo touch; for the Normal effect the Shape picks the geometry. The UI thread changes the
 * lists under the view's lock and the thread reads them under it. The clearScreen flag asks the
 * thread to wipe the buffer back to the background before redrawing. The thread is made in
 * surfaceCreated and stopped and joined in surfaceDestroyed.
 */
package com.dalvotro.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

public class DrawingView extends SurfaceView implements SurfaceHolder.Callback{

	private Context context;
	
	/**
	 * Touch-down point, the corner or centre of a shape on lift; in freehand mode it is moved to
	 * each new point to serve as the previous point.
	 */
	private float mx, my;
	private Path mPath;
	private Paint mPaint;
	private float mStrokeWidth;
	private int mColor;
	private Paint.Style mStrokeStyle;
	/**
	 * Used only when initPaint rebuilds mPaint, so a new alpha shows once something else rebuilds
	 * the paint.
	 */
	private int mAlpha;
	private Bitmap bgBitmap;
	
	private boolean eraseMode = false;
	/**
	 * Colour to restore when leaving eraser mode, because the eraser overwrites mColor with the
	 * background colour.
	 */
	private int mOldColor;

	private InputMethodManager imm;
	
	/**
	 * shape represent a combination of scribble, line, rectangle, circle, ellipse
	 */
	private PointF mPoint;
	/**
	 * Latest touch position; used for shape and bitmap previews, the bitmap stamp position and the
	 * anchor of the text being typed.
	 */
	private PointF currentPoint;
	/**
	 * True from the first move until lift; drawShapeDone is true from lift until the next
	 * touch-down, and together they gate the live previews.
	 */
	private boolean drawShapeStart = false;
	private boolean drawShapeDone = false;
	private FancyPaint.Shape mShape = FancyPaint.Shape.Path;

	private int width;
	private int height;
	private FancyPaint.Effect mEffect = FancyPaint.Effect.Normal;
	
	/**
	 * smile -effect
	 */
	private Bitmap mPicBitmap;
	/**
	 * Half of it, by integer division 25, is subtracted from x and y so a 50 px bitmap is centred
	 * on the touch point.
	 */
	private static final int mPicBitmapRadius = 50;
	
	/**
	 * text-effect
	 */
	private boolean drawTextStart = false;
	/**
	 * Asks the thread for one background wipe before redrawing the live text, so earlier versions
	 * of the text vanish.
	 */
	private boolean editTextStart = false;
	private Paint mTxtPaint;
	private Typeface mTypeFace;
	/**
	 * The typed text always ends in the cursor character "|".
	 */
	private String mText = "|";
	
	
	private DrawingThread drawingThread;
	/**
	 * Draws into rootBitmap; this buffer is only painted over, never cleared unless clearScreen is
	 * set.
	 */
	private Canvas bufferCanvas;
	private Bitmap rootBitmap;
	

	private boolean clearScreen = false;
	/**
	 * When true, the thread rebuilds bgBitmap as a solid fill of bgColor before drawing it.
	 */
	private boolean colorBackground = true;
	private int bgColor;
	private float roundRectRadius = 10.0F;
	
	ArrayList<MotionEventListener> listeners = new ArrayList<MotionEventListener>();
	/**
	 * paths and paints used for free-form-scribble
	 */
	private ArrayList<Path> undonePaths = new ArrayList<Path>();
	/**
	 * paths and paints gain an entry on finger-down and regions only on lift, so during a stroke
	 * regions is one shorter; undo and redo move all three together.
	 */
	private ArrayList<Path> paths = new ArrayList<Path>();
	private ArrayList<Paint> undonePaints = new ArrayList<Paint>();
	private ArrayList<Paint> paints = new ArrayList<Paint>();
	
	/**
	 * smileys and their locations
	 */
	private ArrayList<PointF> undonePoints = new ArrayList<PointF>();
	/**
	 * points and picBitmaps stay parallel: entry i stamps bitmap i at point i.
	 */
	private ArrayList<PointF> points = new ArrayList<PointF>();
	private ArrayList<Bitmap> undonePicBitmaps = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> picBitmaps = new ArrayList<Bitmap>();

	/**
	 * texts, their locations and paints
	 */
	private ArrayList<PointF> undoneTextPoints = new ArrayList<PointF>();
	/**
	 * textPoints, texts and textPaints are parallel, one entry per committed text.
	 */
	private ArrayList<PointF> textPoints = new ArrayList<PointF>();
	private ArrayList<String> texts = new ArrayList<String>();
	private ArrayList<String> undoneTexts = new ArrayList<String>();
	private ArrayList<Paint> undoneTextPaints = new ArrayList<Paint>();
	private ArrayList<Paint> textPaints = new ArrayList<Paint>();
	
	private ArrayList<Region> undoneRegions = new ArrayList<Region>();
	private ArrayList<Region> regions = new ArrayList<Region>();
	
	private ArrayList<Path> undoneFillPaths = new ArrayList<Path>();
	/**
	 * A fill can hold the very Path object that is also in paths, since a stroke is filled in
	 * place.
	 */
	private ArrayList<Path> fillPaths = new ArrayList<Path>();
	private ArrayList<Paint> undoneFillPaints = new ArrayList<Paint>();
	private ArrayList<Paint> fillPaints = new ArrayList<Paint>();
	
	public DrawingView(Context context) {
		super(context);
		init(context);
	}

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void addOnMotionEventListener(MotionEventListener l) {
        listeners.add(l);
    }

    public void removeOnMotionEventListener(MotionEventListener l) {
        listeners.remove(l);
    }

    /**
     * Dispatches over a copy of the list, so a listener can remove itself during the call without
     * breaking the loop; return values are not used.
     */
    void fireOnMotionEventListener(MotionEvent motionEvent) {
        MotionEventListener[] list = listeners.toArray(new MotionEventListener[listeners.size()]);
        
        for (MotionEventListener c : list) {
            c.onMotionEvent(motionEvent);
        }
    }
    
	public interface MotionEventListener {
		/**
		 * do something and return whether you have consumed this touch event.
		 */
		public boolean onMotionEvent(MotionEvent e);
	}
	
	/**
	 * Registers for surface callbacks and sets a white background, which also flags a full
	 * background repaint.
	 */
	private void init(Context context) {
		this.context = context;
		
		getHolder().addCallback(this);
		mStrokeWidth= 8;
		mColor = Color.RED;
		mStrokeStyle = Paint.Style.STROKE;
		mAlpha = 255;
		
		initPaint();
		
		width = 0;
		height = 0;
		
		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		setBgColor(Color.WHITE);
	}
	
	/**
	 * Builds a new Paint object each time instead of changing the old one, so strokes already in
	 * paints keep their own colour and width.
	 */
	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(mStrokeStyle);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(mColor);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAlpha(mAlpha);
	}
	
	/**
	 * Zero means the view's own width is used wherever a bitmap size is chosen.
	 */
	public void setDrawingWidth(int w) {
		width = w;
	}
	
	public void setDrawingHeight(int h) {
		height = h;
	}
	
	public Bitmap getBitmap() {
		return rootBitmap;
	}
	
	/**
	 * NOT clear rootBitmap
	 */
	public void setNewBgPic(Bitmap bitmap) {
		// Clearing with false keeps the thread from replacing the new background with a solid
		// colour.
		doClearScreen(false);
		bgBitmap = Bitmap.createScaledBitmap(bitmap, width == 0 ? getWidth(): width, height == 0 ? getHeight():height, true);
	}
	
	/**
	 * Use the given bitmap as background and take over its size
	 */
	public void setPhoto(Bitmap bitmap) {
		doClearScreen(false);
		bgBitmap = bitmap;
		width  = bgBitmap.getWidth();
		height = bgBitmap.getHeight();
	}
	
	public void setPaintBitmap(Bitmap mPicBitmap){
		this.mPicBitmap = mPicBitmap;
	}
	
	public void setColor(int color) {
		mColor = color;
		initPaint();
	}
	
	public void setBgColor(int color){
		bgColor = color;
		colorBackground = true;
		clearScreen = true;
	}
	
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}
	
	/**
	 * the size of the stroke
	 */
	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
		initPaint();
	}
	
	public float getStrokeWidth(){
		return mStrokeWidth;
	}
	
	/**
	 * Setting a shape switches the effect back to FancyPaint.Effect.Normal
	 */
	public void setShape(FancyPaint.Shape shape) {
		exitEraseMode();
		mEffect = FancyPaint.Effect.Normal;
		mShape = shape;
	}
	
	/**
	 * Apply different effects which you may choose from FancyPaint.Effect
	 */
	public void setEffect(FancyPaint.Effect effect) {
		exitEraseMode();
		
		mEffect = effect;
	}
	
	/**
	 * if we set eraser then it is the same as "stroke" with background color
	 */
	public void setEraser() {
		eraseMode = true;
		// setColor rebuilds mPaint with the background colour, so the eraser is a normal stroke in
		// that colour.
		mOldColor = mColor;
		setColor(bgColor);
		mShape = FancyPaint.Shape.Path;
		mEffect = FancyPaint.Effect.Normal;
	}
	
	private void exitEraseMode(){
		if(eraseMode){
			eraseMode = false;
			mColor = mOldColor;
			initPaint();
		}
	}
	
	public void setStrokeStyle(Paint.Style strokeStyle) {
		mStrokeStyle = strokeStyle;
		initPaint();
	}
	
	public void setTypeFace(Typeface tf) {
		mTypeFace = tf;
	}
	
	/**
	 *  get the whole original path -> (close it) -> set its style to "Style.FILL"
	 *  For each operation, only one path is involved, so that we need to save all of the operations in this way
	 */
	public synchronized void setFillMode(Path path){
		// Closes the given path in place; when it comes from paths, the original stroke is closed
		// too.
		path.close();
		fillPaths.add(path);
		Paint pnt = new Paint(mPaint);
		pnt.setStyle(Paint.Style.FILL);
		fillPaints.add(pnt);
	}
	
	public void setKey(int keyCode, KeyEvent event){
		// DEL drops the character before the cursor: "ab|" (length 3) becomes "a" and then "a|";
		// with only "|" nothing is removed.
		if(keyCode == KeyEvent.KEYCODE_DEL && mText.length() >= 2 ){
			mText = mText.substring(0, mText.length()-2);
			mText = mText + "|";
		}
		// A key without a character gives 0 and a dead key a negative value; neither adds text.
		else if (event.getUnicodeChar() > 0)
		{
			// Character.toChars also handles code points outside the basic plane, which need two
			// chars.
			String input = String.valueOf(Character.toChars(event.getUnicodeChar()));
			addText(input);
		}
		editTextStart = true;
	}
	
	/**
	 * add text according to keyboard, keeping the cursor "|" at the end
	 */
	private void addText(String input){
		// Drops the cursor, appends the input and re-adds the cursor: "a|" plus "b" gives "ab|".
		mText = mText.substring(0, mText.length()-1);
		mText = mText + input;		
		mText = mText + "|";
	}
	
	/**
	 * clear all lists related to all Effects
	 * colorBackground is set to clearBg
	 */
	public synchronized void doClearScreen(boolean clearBg){
		// Resets every list and its undone list, the text and bgColor to white; clearBg true gives
		// a white background, false keeps bgBitmap for a caller that swaps it.
		paths.clear();
		undonePaths.clear();
		
		paints.clear();
		undonePaints.clear();
		
		regions.clear();
		undoneRegions.clear();
		
		fillPaths.clear();
		undoneFillPaths.clear();
		
		fillPaints.clear();
		undoneFillPaints.clear();
		
		initPaint();
		
		points.clear();
		undonePoints.clear();
		
		picBitmaps.clear();
		undonePicBitmaps.clear();

		texts.clear();
		undoneTexts.clear();
		
		textPaints.clear();
		undoneTextPaints.clear();
		
		textPoints.clear();
		undoneTextPoints.clear();
		
		bgColor = Color.WHITE;
		mText = "|";		
		
		colorBackground = clearBg;
		
		clearScreen = true;
		drawTextStart = false;
		
	}

	public synchronized void undoDraw(){
		// Acts only on the lists of the current effect, moving their last entry to the undone
		// lists; nothing happens when they are empty.
		if(mEffect == FancyPaint.Effect.Normal)
		{
			if(paths.size()>0)
			{				
				undonePaths.add(paths.remove(paths.size()-1));
				undonePaints.add(paints.remove(paints.size()-1));
				undoneRegions.add(regions.remove(regions.size()-1));
			}
		}
		else if(mEffect == FancyPaint.Effect.Fill)
		{
			if(fillPaths.size() > 0)
			{
				undoneFillPaths.add(fillPaths.remove(fillPaths.size()-1));
				undoneFillPaints.add(fillPaints.remove(fillPaints.size()-1));
			}
		}
		else if(mEffect == FancyPaint.Effect.Smiley)
		{
			if(points.size()>0)
			{
				undonePicBitmaps.add(picBitmaps.remove(picBitmaps.size()-1));
				undonePoints.add(points.remove(points.size()-1));
			}
		}
		else if(mEffect == FancyPaint.Effect.Text)
		{
			if(texts.size()>0)
			{
				undoneTexts.add(texts.remove(texts.size()-1));
				undoneTextPoints.add(textPoints.remove(textPoints.size()-1));
				undoneTextPaints.add(textPaints.remove(textPaints.size()-1));
			}
		}
		// The buffer keeps old pixels, so a full repaint is needed for the removed item to
		// disappear.
		clearScreen = true;
	}
	
	/**
	 * Mirror of undoDraw: moves the last undone entry of the current effect's lists back.
	 */
	public synchronized void redoDraw(){
		if(mEffect == FancyPaint.Effect.Normal)
		{
			if(undonePaths.size()>0)
			{
				paths.add(undonePaths.remove(undonePaths.size()-1));
				paints.add(undonePaints.remove(undonePaints.size()-1));
				regions.add(undoneRegions.remove(undoneRegions.size()-1));
			}
		}
		else if(mEffect == FancyPaint.Effect.Fill)
		{
			if(undoneFillPaths.size() > 0)
			{
				fillPaths.add(undoneFillPaths.remove(undoneFillPaths.size()-1));
				fillPaints.add(undoneFillPaints.remove(undoneFillPaints.size()-1));
			}
		}
		else if(mEffect == FancyPaint.Effect.Smiley)
		{
			if(undonePoints.size()>0)
			{
				picBitmaps.add(undonePicBitmaps.remove(undonePicBitmaps.size()-1));
				points.add(undonePoints.remove(undonePoints.size()-1));
			}
		}
		else if(mEffect == FancyPaint.Effect.Text)
		{
			if(undoneTexts.size()>0)
			{
				texts.add(undoneTexts.remove(undoneTexts.size()-1));
				textPoints.add(undoneTextPoints.remove(undoneTextPoints.size()-1));
				textPaints.add(undoneTextPaints.remove(undoneTextPaints.size()-1));
			}
		}
		clearScreen = true;
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent e) {
		// Listeners hear only ACTION_DOWN; returning true keeps the rest of the gesture coming to
		// this view.
		super.onTouchEvent(e);
		 //fire the event
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            fireOnMotionEventListener(e);
            
            onTouch(e);
      
        }
        else if( e.getAction() == MotionEvent.ACTION_MOVE){
        	onTouchMove(e);
        	
        }else if( e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL){
        	// A second finger going down or up is not the end of the stroke.
        	onTouchExit(e);
        	
        }
        
		return true;
 
		}
	
	/**
	 * Fill fills the first recorded stroke whose region holds the point, or else the whole view;
	 * Normal starts a new path with the current paint; other effects only note the start point.
	 */
	private void onTouch(MotionEvent e){
		
		mx = e.getX();
		my = e.getY();
		if(mEffect == FancyPaint.Effect.Fill)
		{
			int index = getPathIndexAtPos(mx,my);
			if(index!=-1)
			{
				setFillMode(paths.get(index));
			}
			else
			{
				Path rect = new Path();
				rect.addRect(0,0,getWidth(),getHeight(),Path.Direction.CW);
				setFillMode(rect);
			}
		}
		else if(mEffect == FancyPaint.Effect.Normal)
		{
			mPath = new Path(); 
			mPath.moveTo(mx, my);
			paths.add(mPath);
			paints.add(mPaint);
			if(mShape != FancyPaint.Shape.Path)
			{
				mPoint = new PointF();
				mPoint.x = mx;
				mPoint.y = my;
				
			}
		}
		else
		{
			mPoint = new PointF();
			mPoint.x = e.getX();
			mPoint.y = e.getY();
			
		}
		
		
		//if earlier drawtext started, press once more and then finish the earlier text and re-initilize parameters
		if(drawTextStart && mText.length() > 1){
			drawTextStart = false;
			mText = mText.substring(0, mText.length()-1);
			if(mText.contains("|"))
				mText = mText.substring(0, mText.length()-1);
			texts.add(mText);
			textPoints.add(currentPoint);
			textPaints.add(mTxtPaint);
			mText = "|";
		}
		
		if(mEffect == FancyPaint.Effect.Text){
			
			editTextStart = true;
			if(!drawTextStart)
			{
				drawTextStart = true;
				// Copies the current colour; text size is six times the stroke width, so the
				// default 8 gives 48.
				mTxtPaint = new Paint(mPaint);
				mTxtPaint.setStrokeWidth(1);
				mTxtPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mTxtPaint.setTextSize(mStrokeWidth*6);
				mTxtPaint.setTypeface(mTypeFace);				
			}
			
			// Toggles the soft keyboard, so each tap in text mode shows or hides it.
			imm.toggleSoftInput(0, 0);
		}
		
		// A new PointF on each touch-down, so points stored in points and textPoints are not
		// changed by later touches.
		currentPoint = new PointF();
		currentPoint.x = e.getX();
		currentPoint.y = e.getY();
		drawShapeDone = false;
	}
	
	private void onTouchMove(MotionEvent e){
		if(mEffect == FancyPaint.Effect.Normal)
		{
			if(mShape == FancyPaint.Shape.Path)
			{
				// The previous point is the control point and the new point the end, chaining
				// short curves along the finger's track.
				mPath.quadTo(mx,my,
						e.getX(), 
						e.getY());
				mx = e.getX();
	            my = e.getY();
			}
		}
		drawShapeStart = true;
		currentPoint.x = e.getX();
		currentPoint.y = e.getY();
	}
	
	/**
	 * Builds the final geometry from the down point to the lift point; for freehand, mx and my
	 * track the last move, so lineTo closes the last gap.
	 */
	private void onTouchExit(MotionEvent e){
		if(mEffect == FancyPaint.Effect.Normal)
		{	
			if(mShape == FancyPaint.Shape.Line || mShape == FancyPaint.Shape.Path){
				mPath.lineTo(e.getX(),e.getY());
			} 
			else if(mShape == FancyPaint.Shape.Rectangle)
			{
				mPath.addRoundRect(new RectF(mx,my,e.getX(), e.getY()), 0, 0, Path.Direction.CW);
			}
			else if(mShape == FancyPaint.Shape.RoundRectangle)
			{
				mPath.addRoundRect(new RectF(mx,my,e.getX(), e.getY()), roundRectRadius, roundRectRadius, Path.Direction.CW);
			}
			else if(mShape == FancyPaint.Shape.Ellipse)
			{
				mPath.addOval(new RectF(mx,my,e.getX(), e.getY()), Path.Direction.CW);
			}
			else if(mShape == FancyPaint.Shape.Circle)
			{
				// Radius is the drag distance: down at (0,0) and up at (30,40) give 50.
				float radius = (float) Math.sqrt(Math.pow(mx - e.getX(), 2) + Math.pow(my - e.getY(), 2));
				mPath.addCircle(mx, my, radius, Path.Direction.CW);
			}
			else if(mShape == FancyPaint.Shape.Arrow)
			{
				mPath.addPath(createArrow(20,mx,my,e.getX(),e.getY()));
			}
			// The region is the path clipped to its bounds, truncated to whole pixels; Fill mode
			// uses it for hit tests.
			RectF mRegionRect = new RectF();
			mPath.computeBounds(mRegionRect, true);
			Region mRegion = new Region();
			mRegion.setPath(mPath, new Region((int)mRegionRect.left,(int)mRegionRect.top,(int)mRegionRect.right,(int)mRegionRect.bottom));
			regions.add(mRegion);
						
		}
		else if(mEffect == FancyPaint.Effect.Smiley){
			
			// The bitmap is stamped at the last touch position, which moves updated during the
			// drag.
			points.add(currentPoint);
			picBitmaps.add(mPicBitmap);
		}
		drawShapeDone = true;
		drawShapeStart = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Initialize DrawingThread and start animation
		drawingThread = new DrawingThread(holder, context);
		drawingThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stop DrawingThread from animation
		
		drawingThread.stopDrawing();
		boolean retry = true;
		while(retry){
			try{
				drawingThread.join();
				retry = false;
			}
			catch(InterruptedException e){
				//Do Nothing
				
			}
		}
	}
	
	class DrawingThread extends Thread{
		private SurfaceHolder mSurfaceHolder;
		private volatile boolean mRun = true;
		
		public DrawingThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			// rootBitmap is made once, so its size is fixed by the drawing or view size at the
			// first surface creation.
			if(rootBitmap == null){
				rootBitmap = Bitmap.createBitmap( width == 0 ? getWidth() : width, height == 0 ? getHeight() : height, Bitmap.Config.ARGB_8888);
			}
			bufferCanvas = new Canvas(rootBitmap);
			clearScreen = true;
		}
		
		public void run(){
			Canvas canvas;
			while(mRun == true){
				canvas = null;
				try{
					// lockCanvas can return null while the surface is not ready; the loop then
					// simply tries again.
					canvas = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						if(canvas != null){
							draw(canvas);
						}
						
					}
				}finally{
					if(canvas != null){
						mSurfaceHolder.unlockCanvasAndPost(canvas);
						
					}
				}
			}
			
		}
		
		private void draw(Canvas canvas) {
			
			// A repaint draws the background over the whole buffer; the lists below then redraw
			// every item still present.
			if(clearScreen)
			{
				clearScreen = false;
				setBgBitmap();
			}
			// Live previews for the gesture in progress, drawn before the committed items.
			if(mEffect == FancyPaint.Effect.Normal)
			{
				if(mShape!=FancyPaint.Shape.Path)
				{
					drawShapes();
				}
			}
			else if (mEffect == FancyPaint.Effect.Smiley){
				drawBitmaps();
			}
			else if(mEffect == FancyPaint.Effect.Text)
				drawText();

			// Draw order decides layering: fills, then pictures, then strokes, then texts on top.
			// The UI thread changes these lists under the view's lock, so they are read under it too.
			synchronized (DrawingView.this) {
				for(int i = 0; i < fillPaths.size();i++)
				{
					bufferCanvas.drawPath(fillPaths.get(i), fillPaints.get(i));
				}
				for(int i = 0 ;i < picBitmaps.size(); i++)
					bufferCanvas.drawBitmap(picBitmaps.get(i), points.get(i).x - mPicBitmapRadius/2, points.get(i).y - mPicBitmapRadius/2, mPaint);
			
				for(int j = 0; j<paths.size();j++)
				{	
					bufferCanvas.drawPath(paths.get(j), paints.get(j));
				}
			
				for(int k = 0; k<texts.size();k++){
					drawMultiLineText(bufferCanvas, texts.get(k), textPoints.get(k).x, textPoints.get(k).y, textPaints.get(k));
				}
			}
			
			// Copies the finished buffer to the surface.
			canvas.drawBitmap(rootBitmap, 0, 0, mPaint);
			
			try
			{
			// Pauses about 10 ms per frame, which keeps the loop near 100 frames per second or
			// below.
			Thread.sleep(10, 500);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			
		}
		
		/**
		 * When colorBackground is set, first remakes bgBitmap as a solid colour; the flag is then
		 * cleared so that happens once.
		 */
		private void setBgBitmap() {
			if(colorBackground)
			{
				colorBackground = false;
				setBackgroundBitmapColor();
			}
			bufferCanvas.drawBitmap(bgBitmap, 0,0, mPaint);
		}

		
		/**
		 * While dragging, each frame wipes the buffer to the background and draws the bitmap at
		 * the finger; committed stamps are redrawn afterward in draw.
		 */
		private void drawBitmaps(){
			if(drawShapeStart){
				bufferCanvas.drawBitmap(bgBitmap, 0, 0, mPaint);
				if(!drawShapeDone){
					bufferCanvas.drawBitmap(mPicBitmap, currentPoint.x-mPicBitmapRadius/2, currentPoint.y - mPicBitmapRadius/2, mPaint);
				}
			}
		}
		
		/**
		 * Same wipe-and-preview pattern as drawBitmaps, using mPaint and the down point mPoint.
		 */
		private void drawShapes() {
			if(drawShapeStart)
			{
				bufferCanvas.drawBitmap(bgBitmap, 0, 0, mPaint);
				if(!drawShapeDone)
				{
					if(mShape == FancyPaint.Shape.Line)
					{
						bufferCanvas.drawLine(mPoint.x, mPoint.y, currentPoint.x, currentPoint.y, mPaint);
					}
					else if(mShape == FancyPaint.Shape.Rectangle)
					{
						bufferCanvas.drawRect(mPoint.x, mPoint.y, currentPoint.x, currentPoint.y, mPaint);
					}
					else if(mShape == FancyPaint.Shape.RoundRectangle)
					{
						bufferCanvas.drawRoundRect(new RectF(mPoint.x, mPoint.y, currentPoint.x, currentPoint.y), roundRectRadius,roundRectRadius , mPaint);
					}
					else if(mShape == FancyPaint.Shape.Ellipse)
					{
						bufferCanvas.drawOval(new RectF(mPoint.x, mPoint.y,currentPoint.x, currentPoint.y), mPaint);
					}
					else if(mShape == FancyPaint.Shape.Circle)
					{
						float radius = (float) Math.sqrt(Math.pow(mPoint.x - currentPoint.x, 2) + Math.pow(mPoint.y - currentPoint.y, 2));
						bufferCanvas.drawCircle(mPoint.x, mPoint.y, radius, mPaint);
					}
					else if(mShape == FancyPaint.Shape.Arrow){
						Path mArrowPath = createArrow(20, mPoint.x, mPoint.y, currentPoint.x, currentPoint.y);
						bufferCanvas.drawPath(mArrowPath, mPaint);
					}
				}
			}
		}
		private void drawText(){
			if(drawTextStart)
			{
				// The background wipe happens only after a move or a key or tap, clearing the old
				// text before it is drawn again.
				if(drawShapeStart||editTextStart)
				{
					editTextStart = false;
					bufferCanvas.drawBitmap(bgBitmap, 0, 0, mPaint);
				}
				drawMultiLineText(bufferCanvas, mText, currentPoint.x, currentPoint.y, mTxtPaint);
			}
		}
		
		/**
		 * Draw a string line by line, splitting it at "\n"
		 */
		private void drawMultiLineText(Canvas c, String str, float x, float y, Paint paint) 
		{
		    // Each line moves down by -ascent + descent; with ascent -40 and descent 10, lines are
		    // 50 px apart.
		    String[] lines = str.split("\n");
	        
		    for (String line:lines) {
		        c.drawText(line, x, y, paint);
		        y += -paint.ascent() + paint.descent();
		    }
		}
		
		public void stopDrawing(){
			mRun = false;
		}
	
	}
	
	private int getPathIndexAtPos(float x, float y)
	{
	
		// Returns the index of a region holding the point, coordinates truncated, or -1; a match
		// stops the search only if its index is inside paths, otherwise the search goes on.
		int retIndex = -1;
		for(Region r : regions)
		{
			if(!r.contains((int)x, (int) y))
				continue;
			retIndex = regions.indexOf(r);
			if(retIndex < paths.size())
				break;
		}
		return retIndex;
	}
	
	private void setBackgroundBitmapColor(){
		
		// A fresh solid-colour bitmap at the drawing size, or the view size when zero.
		bgBitmap = Bitmap.createBitmap(width == 0 ? getWidth(): width, height == 0 ? getHeight():height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bgBitmap);
		c.drawColor(bgColor);
	}
	
	
	
	/**
	 * build arrow according to 2 dots besides its angle
	 */
	private Path buildArrow(float a, float b, float c, float d){
		// L is half the diagonal of the box between the points: (0,0) to (60,80) gives 100 and L
		// 50; the arrow is built pointing up with a shaft 2L/3 wide and a head L long.
		Path arrowPath = new Path();
		Rect rect = new Rect((int)a ,(int)b,(int)c,(int)d);
		float L = (float) (0.5*Math.sqrt(rect.width()*rect.width()+rect.height()*rect.height()));
		arrowPath.moveTo(a-L/3, b+L);
		arrowPath.lineTo(a+L/3, b+L);
		arrowPath.lineTo(a+L/3,b);
		arrowPath.lineTo(a+L,b);
		arrowPath.lineTo(a,b-L);
		arrowPath.lineTo(a-L,b);
		arrowPath.lineTo(a-L/3,b);
		arrowPath.close();
		// The +90 turns the upward shape, which lies at -90 degrees, onto the line's direction; it
		// is rotated around its own bounds centre.
		float angle = getAngle(a,b,c,d) + 90;
		Matrix mMatrix = new Matrix();
		RectF rf = new RectF();
		arrowPath.computeBounds(rf, true);
		mMatrix.postRotate(angle,(rf.right + rf.left) /2 ,(rf.bottom + rf.top) /2);
		arrowPath.transform(mMatrix);
		return arrowPath;
		
		
	}
	
	/**
	 * angle in degrees of the line from (a, b) to (c, d)
	 */
	public static float getAngle(float a, float b, float c, float d){
		 // atan2 gives -180 to 180 degrees; with y growing downward, positive is clockwise on
		 // screen, so (0,0) to (0,10) gives 90.
		 double xDiff = c - a;
		 double yDiff = d -b;
		 return (float) Math.toDegrees(Math.atan2(yDiff, xDiff));
	}
	 /**
     * Return the Path of the Arrow
     */
    protected Path createArrow(float p_tSize, float fx, float fy, float tx, float ty) {
    	// Builds a level arrow of length D from the tail, head length and half-width p_tSize,
    	// shaft half-thickness p_tSize/2, then rotates it around the tail onto the real direction.
    	Path arrow = new Path();
		
		float dx= tx - fx;
		float dy= ty - fy;
		float D= (float)Math.sqrt(dx*dx + dy*dy);
		float x;
		float dec;
		// For dx <= 0 the arrow is built pointing left and the angle is measured from head to
		// tail: tail (0,0), head (-30,-40) gives D 50, tip (-50,0), angle about 53.13, and
		// rotation takes the tip to (-30,-40).
		if (dx <= 0) {
			dec= p_tSize;
			x= fx-D;
		} else {
			dec= -p_tSize;
			x= fx+D;
		}
		arrow.moveTo(fx,fy-p_tSize/2);
		arrow.lineTo(x+dec,fy-p_tSize/2);
		arrow.lineTo(x+dec,fy-p_tSize);
		arrow.lineTo(x,fy);
		arrow.lineTo(x+dec,fy+p_tSize);
		arrow.lineTo(x+dec,p_tSize/2+fy);
		arrow.lineTo(fx,p_tSize/2+fy);
		arrow.close();
		
		float  f = 0;
		if(dx > 0){
			f = getAngle(fx,fy,tx,ty);			
		}else{
			//from: tail		
			f = getAngle(tx,ty,fx,fy);
		}
		Matrix mMatrix = new Matrix();
		RectF rect = new RectF(fx,fy,tx,ty);
		mMatrix.postRotate(f, fx, fy);
		arrow.transform(mMatrix);
		return arrow;
    }
	
}
