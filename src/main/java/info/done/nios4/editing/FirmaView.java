package info.done.nios4.editing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.sellavo.utils.BitmapLoader;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

/* FirmaView è la view con la gestione per il disegno della firma */
@SuppressWarnings("WeakerAccess")
public class FirmaView extends View {

    // Paint usato per disegnare
    private int color = Color.BLACK;
    /**
     * Default width in pixels. The strokeWidth attribute and setStrokeWidth replace it.
     */
    private float stroke = 50f;
    private boolean eraser = false;
    private Paint paint = new Paint();         // variabile paint usata per disegnare sul bitmap

    // Su questo bitmap viene eseguito il disegno
    private Bitmap drawing;

    // Variabile con l'ultima posizione in cui ci si è spostati disegnando (serve per collegare i punti del disegno con delle linee)
    private MotionEvent.PointerCoords previous;

    // Variabile modificabile a cui assoceremo sempre l'editabilità del componente
    private boolean editable;

    // Variabile che indica se è stato fatto almeno un tocco sul disegno
    @State boolean hasDrawnSomething = false;

    // Bitmap di riferimento per caricare il disegno se si modifica la misura della view, nel caso di screen rotation
    private Bitmap willLoadBitmap = null;

    // Costruttori ereditati da View
    public FirmaView(Context context) {
        super(context);
        init(null);
    }
    public FirmaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public FirmaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /* Init che legge gli attributi personalizzati */
    private void init( @Nullable AttributeSet set){

        // When the view is built from code there is no attribute set, so the defaults above are
        // kept.
        if (set != null){
            // Carica gli attributi del componente
            TypedArray a = getContext().getTheme().obtainStyledAttributes(set, R.styleable.FirmaView, 0, 0);
            try {
                // Assegna il colore del paint
                color = a.getColor(R.styleable.FirmaView_color, color);
                // Assegna lo spessore del tratto
                stroke = a.getDimension(R.styleable.FirmaView_strokeWidth, stroke);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        // Imposta le caratteristiche da assegnare al paint
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        // Round join and cap make the single point drawn on touch down show as a dot, and smooth
        // the joins between the short segments of a drag.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

    }

    /*  Ripristina lo stato salvato, ricaricando il disegno dal file in cache */
    // File in cui sono stati salvati i dati dell'istanza
    @State String drawingInstanceStatePath=null;
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Icepick must run first, because it is what sets drawingInstanceStatePath before it is
        // checked.
        super.onRestoreInstanceState(Icepick.restoreInstanceState(this, state));
        if (drawingInstanceStatePath!=null) {
            File drawingInstanceState = new File(drawingInstanceStatePath);
            // The cache file may have been removed since it was saved. In that case the view
            // starts blank.
            if (drawingInstanceState.exists() && drawingInstanceState.isFile()) {
                // Before layout, loadBitmap only keeps a copy. onSizeChanged then draws it once
                // the view has a size.
                loadBitmap(BitmapLoader.load(drawingInstanceStatePath));
            }
        }
    }

    /* Imposta il disegno editabile */
    public void setEditable(boolean _editable) { editable=_editable; }

    /* Ritorna true se il disegno è editabile */
    public boolean isEditable(){ return editable; }

    /* Imposta il colore della penna */
    public void setColor(int _color){
        color = _color;
        // While the eraser is on, the paint stays white. The chosen colour is stored and applied
        // when the eraser is turned off.
        paint.setColor(eraser?Color.WHITE:_color);
    }

    /* Ritorna il colore della penna */
    public int getColor(){ return color; }

    /* Imposta larghezza del tratto */
    public void setStrokeWidth(int _stroke){
        stroke = _stroke;
        paint.setStrokeWidth(stroke);
    }

    /* Ritorna larghezza del tratto */
    public float getStrokeWidth(){ return stroke; }

    /* Imposta la gomma */
    public void setEraser(boolean _eraser){
        eraser = _eraser;
        paint.setColor(eraser?Color.WHITE:color);
        // CLEAR turns the touched pixels transparent, not white. The bitmap is drawn without a
        // paint, so erased areas show the view background.
        paint.setXfermode(eraser?new PorterDuffXfermode(PorterDuff.Mode.CLEAR):null);
    }

    /* Ritorna il valore di gomma */
    public boolean isEraser(){ return eraser; }

    /* Inverte l'uso della gomma */
    public void toggleEraser(){ setEraser(!eraser); }

    /* Ritorna il bitmap su cui sono state eseguite le operazioni di disegno */
    public Bitmap getBitmap() { return drawing!=null?drawing:Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); }

    /* Ritorna true se è stato disegnato qualcosa */
    public boolean hasDrawnSomething(){ return hasDrawnSomething; }

    /* Carica un bitmap sul disegnabile */
    public void loadBitmap(Bitmap bmp){
        // Drawing needs both the bitmap and a measured size. Otherwise the image is deferred until
        // onSizeChanged.
        if (drawing!=null && getWidth()!=0 && getHeight()!=0) {
            // Cancella il drawing originale
            drawing.eraseColor(Color.WHITE);

            // Ridimensiona il bitmap caricato per dimensionarlo sul canvas
            float viewRatio = (float) getWidth() / getHeight();
            float imageRatio = (float) bmp.getWidth() / bmp.getHeight();
            Rect rect;
            if (viewRatio>imageRatio){
                float imageWidth = getHeight() * imageRatio;
                rect = new Rect((int)((getWidth()-imageWidth)/2), 0, drawing.getWidth()-(int)((getWidth()-imageWidth)/2), drawing.getHeight());
            } else {
                float imageHeight = getWidth() / imageRatio;
                rect = new Rect(0, (int)((getHeight()-imageHeight)/2), drawing.getWidth(), drawing.getHeight()-(int)((getHeight()-imageHeight)/2));
            }

            // Disegna il bitmap caricato sul canvas
            new Canvas(drawing).drawBitmap(bmp, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));
            invalidate();
        } else {
            // Prende una copia sensa riciclare il bitmap di origine
            willLoadBitmap = bmp.copy(bmp.getConfig(), false);
        }
    }

    /* Intercetta l'evento touch */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no bitmap yet, touches are consumed but nothing is drawn.
        if (drawing==null) return true;
        // Returning false lets the parent receive touches while the view is read only.
        if (!editable) return false;

        Canvas canvas = new Canvas(drawing);
        switch (event.getAction()) {

            // Start touch
            case MotionEvent.ACTION_DOWN:
                canvas.drawPoint(event.getX(), event.getY(), paint);
                // Eraser strokes do not count as drawing.
                if (!hasDrawnSomething && !eraser) hasDrawnSomething = true;
                previous = new MotionEvent.PointerCoords();
                previous.x = event.getX();
                previous.y = event.getY();
                break;

            // Move touch during drag
            case MotionEvent.ACTION_MOVE:
                // A move with no preceding down has no start point, so it is ignored.
                if (previous==null) break;
                canvas.drawLine(previous.x, previous.y, event.getX(), event.getY(), paint);
                if (!hasDrawnSomething && !eraser) hasDrawnSomething = true;
                previous.x = event.getX();
                previous.y = event.getY();
                break;

            // Stop touch
            case MotionEvent.ACTION_UP:
                previous = null;
                break;
        }

        invalidate();

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawing==null) return;
        canvas.drawBitmap(drawing, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w>0 && h>0) {
            // Ricarica il disegno precedente dopo il cambiamento della dimensione della view
            if (drawing!=null) willLoadBitmap = drawing;

            // Crea un drawing bianco con le nuove dimensioni
            drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawing.eraseColor(Color.WHITE);
            if (willLoadBitmap!=null) {
                loadBitmap(willLoadBitmap);
                // Here loadBitmap draws at once, because drawing is set and the size is non-zero.
                // The source can therefore be recycled.
                willLoadBitmap.recycle();
                willLoadBitmap = null;
            }

            invalidate();
        }
    }

    /* Rimuove le dipendenze */
    public void dispose(){
        // Libera le risorse
        if (drawing!=null) {
            // After dispose, touches and onDraw do nothing until a new size change creates a
            // bitmap.
            drawing.recycle();
            drawing = null;
        }
        if (willLoadBitmap!=null) {
            willLoadBitmap.recycle();
            willLoadBitmap = null;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {

        // Salva il drawing e le variabili associate
        if (drawing != null)
            try {
                // Every instance writes the same file name in the cache directory.
                File mStateFile = new File(getContext().getCacheDir(), "FirmaViewCache.png");
                OutputStream mStateStream = new FileOutputStream(mStateFile);
                // PNG is lossless, so the quality value of 100 has no effect.
                drawing.compress(Bitmap.CompressFormat.PNG, 100, mStateStream);
                // If compress or the stream throws first, the path keeps its previous value.
                drawingInstanceStatePath = mStateFile.getAbsolutePath();
                mStateStream.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        // Icepick stores hasDrawnSomething and the file path, not the pixels.
        return Icepick.saveInstanceState(this, super.onSaveInstanceState());

    }
}
