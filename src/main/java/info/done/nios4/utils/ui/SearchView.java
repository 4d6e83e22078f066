/*
 * Provides a search field with a clear button that reports the query to an OnSearchListener. A
 * search runs at once on the keyboard's search action, on clear, or on setQuery. With
 * search-while-typing on, each edit restarts a timer, and the search fires only after the delay
 * passes with no further edits. The shared callOnSearchListener runnable cancels any pending timer
 * before calling the listener, so none of these paths leaves a stale delayed search. Other editor
 * actions go to an optional custom listener.
 */
package info.done.nios4.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import info.done.nios4.R;

public class SearchView extends FrameLayout {

    public interface OnSearchListener {
        void search(String keywords);
    }

    private EditText searchText;
    private View searchClear;

    private OnSearchListener onSearchListener = null;
    private boolean searchWhileTyping = false;
    /**
     * Debounce delay in milliseconds. It is read each time a timer is scheduled, so a change
     * affects only later edits.
     */
    private int searchWhileTypingDelay = 500;
    /**
     * Non-null only while a delayed search is pending; it is used to cancel that search.
     */
    private Handler searchWhileTypingHandler = null;
    private TextView.OnEditorActionListener customEditorActionListener = null;
    private final Runnable callOnSearchListener;

    public SearchView(final Context context) {
        this(context, null);
    }

    public SearchView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.view_search, this, true);

        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.SearchView,
                    0, 0);

            try {
                // Index of the background color attribute within R.styleable.SearchView
                if (a.hasValue(7)) {
                    int background = a.getColor(7, 0);
                    findViewById(R.id.background).setBackgroundColor(background);
                }
            } finally {
                // Recycled in finally, so the TypedArray is returned even if setting the colour
                // fails.
                a.recycle();
            }
        }

        searchText = findViewById(R.id.search_text);
        searchClear = findViewById(R.id.search_clear);

        searchClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing runs a search for the empty query at once and dismisses the keyboard.
                setQuery("");
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }
            }
        });

        callOnSearchListener = new Runnable() {
            @Override
            public void run() {
                if (searchWhileTypingHandler != null) {
                    // Cancels a pending delayed search, so running now does not cause a second,
                    // later call.
                    searchWhileTypingHandler.removeCallbacks(callOnSearchListener);
                    searchWhileTypingHandler = null;
                }
                if (onSearchListener != null) {
                    onSearchListener.search(getQuery());
                }
            }
        };

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit cancels the pending search, and afterTextChanged then schedules a new
                // one. With a 500 ms delay, typing a and then b 200 ms later searches once for ab,
                // 500 ms after b.
                if (searchWhileTypingHandler != null) {
                    searchWhileTypingHandler.removeCallbacks(callOnSearchListener);
                    searchWhileTypingHandler = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchWhileTyping) {
                    // A Handler built here posts to the looper of the thread handling the edit,
                    // normally the UI thread.
                    searchWhileTypingHandler = new Handler();
                    searchWhileTypingHandler.postDelayed(callOnSearchListener, searchWhileTypingDelay);
                }
                // The clear button shows only while there is text.
                ViewUtils.setVisibility(searchClear, getQuery().length() > 0);
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    callOnSearchListener.run();
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    }
                    // Returning true consumes the search action, so the custom listener never sees
                    // it.
                    return true;
                }
                if (customEditorActionListener != null) {
                    return customEditorActionListener.onEditorAction(v, actionId, event);
                }
                // Returning false lets the system apply its default handling for the action.
                return false;
            }
        });

        // The text starts empty, so the clear button starts hidden.
        ViewUtils.setVisibility(searchClear, false);
        searchText.clearFocus();
    }

    public String getQuery() {
        return searchText.getText().toString();
    }

    public void setQuery(String query) {
        searchText.setText(query);
        // Runs the search immediately, whether or not searchWhileTyping is on.
        callOnSearchListener.run();
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        this.onSearchListener = onSearchListener;
    }

    public void setSearchWhileTyping(boolean searchWhileTyping) {
        this.searchWhileTyping = searchWhileTyping;
    }

    public void setSearchWhileTypingDelay(int searchWhileTypingDelay) {
        this.searchWhileTypingDelay = searchWhileTypingDelay;
    }

    public EditText getTextView() {
        return searchText;
    }

    /**
     * The custom listener receives every editor action except IME_ACTION_SEARCH, which this view
     * handles itself.
     */
    public void setCustomImeOptions(int imeOptions, TextView.OnEditorActionListener customEditorActionListener) {
        searchText.setImeOptions(imeOptions);
        this.customEditorActionListener = customEditorActionListener;
    }
}
