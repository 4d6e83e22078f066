/*
 * Shows a WebView page of add-ons for one category, built from a base URL plus seed, category,
 * platform, language and currency query parameters. newInstance puts seed and category into the
 * arguments, and onCreate reads them back before saved state can replace the category.
 * onCreateView binds the views, configures the WebView and loads the page. Links whose scheme is
 * open:, buy: or install: are intercepted. The first two open the https form of the link outside
 * the WebView, and install hands it, with the current category, to a hosting AddonsActivity.
 * setCategory swaps the category and reloads.
 */
package info.done.nios4.addons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.utils.ui.ViewUtils;

public class AddonsWebViewFragment extends Fragment {

    @BindView(R.id.web_view)
    WebView webView;

    @BindView(R.id.progress)
    View progress;

    /**
     * seed only ever comes from the arguments, while category is also saved and restored by the
     * Icepick companion class, so a category changed through setCategory survives recreation.
     */
    private String seed;
    @State
    String category;
    private Unbinder unbinder;

    public static AddonsWebViewFragment newInstance(String seed, String category) {
        AddonsWebViewFragment f = new AddonsWebViewFragment();
        Bundle args = new Bundle();
        args.putString("seed", seed);
        args.putString("category", category);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seed = getArguments().getString("seed");
        category = getArguments().getString("category");
        // Runs after the arguments are read so that a saved category overrides the argument value.
        // On first creation the bundle is null and the argument value stays.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addons_web_view, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Impostazioni WebView
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("open://")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("^open:", "https:"))));
                    return true;
                } else if (url.startsWith("buy://")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("^buy:", "https:"))));
                    return true;
                } else if (url.startsWith("install://")) {
                    // The install link is consumed even when the host activity is not an
                    // AddonsActivity, in which case nothing happens.
                    if (requireActivity() instanceof AddonsActivity) {
                        ((AddonsActivity) requireActivity()).installAddon(category, url.replaceFirst("^install:", "https:"));
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress view is shown or hidden only while the fragment is attached,
                // because page callbacks can arrive after it has been removed.
                if (AddonsWebViewFragment.this.isAdded()) {
                    ViewUtils.setVisibility(progress, true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (AddonsWebViewFragment.this.isAdded()) {
                    ViewUtils.setVisibility(progress, false);
                }
            }
        });

        // Carica l'URL
        loadWebView();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((App) requireActivity().getApplication()).analyticsSendScreen("Add-ons: " + category);
    }

    private void loadWebView() {
        // Uri.Builder encodes each value, so seed "s1" and category "crm" yield the base URL
        // followed by ?seed=s1&category=crm&dos=android&lang=…&currency=…&p=1.
        Uri.Builder builder = Uri.parse(getString(R.string.config_addons_embed_url)).buildUpon();
        builder.appendQueryParameter("seed", seed);
        builder.appendQueryParameter("category", category);
        builder.appendQueryParameter("dos", "android");
        builder.appendQueryParameter("lang", getString(R.string.LANG));
        builder.appendQueryParameter("currency", PurchaseUtils.getCurrencyCode());
        builder.appendQueryParameter("p", "1");

        webView.loadUrl(builder.build().toString());
    }

    /**
     * Must be called while the views are bound: loadWebView dereferences webView, which is null
     * before onCreateView and after unbind in onDestroyView.
     */
    public void setCategory(String category) {
        this.category = category;
        loadWebView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores category in the bundle after the superclass has written its own state.
        Icepick.saveInstanceState(this, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields so the fragment keeps no reference to the destroyed view
        // hierarchy. A second unbind on the same binder throws.
        unbinder.unbind();
    }
}
