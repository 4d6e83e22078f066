package info.done.nios4.welcome;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseCloudBaseActivity;
import info.done.nios4.utils.ui.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * The template list page in a WebView. Its "template://" links hand the choice to the host:
 * "template://choose?seed=S&label=L&file=U" picks one template (file, the zip URL, is needed
 * only by a local database), "template://choose?templates=[...]" opens the list of the given
 * templates.
 */
public class CreateDatabaseTemplateWebFragment extends Fragment {

    private WebView webView;
    private View progress;

    public static CreateDatabaseTemplateWebFragment newInstance() {
        return new CreateDatabaseTemplateWebFragment();
    }

    /**
     * The list is kept as JSON text in the arguments, so it survives recreation, and it is passed
     * to the page in the "templates" query parameter.
     */
    public static CreateDatabaseTemplateWebFragment newInstanceWithTemplates(JSONArray templates) {
        CreateDatabaseTemplateWebFragment f = new CreateDatabaseTemplateWebFragment();
        Bundle args = new Bundle();
        args.putString("templates", templates.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addons_web_view, container, false);
        webView = view.findViewById(R.id.web_view);
        progress = view.findViewById(R.id.progress);

        // A fixed 100% zoom keeps the page text independent of the system font scale.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from navigating to the template link; every
                // other URL loads in the WebView as usual.
                if (url.startsWith("template://")) {
                    choseTemplate(Uri.parse(url));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // isAdded guards page callbacks that arrive after the fragment has been detached.
                if (isAdded()) ViewUtils.setVisibility(progress, true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isAdded()) ViewUtils.setVisibility(progress, false);
            }
        });

        Uri.Builder builder = Uri.parse(getString(R.string.config_templates_url)).buildUpon();
        builder.appendQueryParameter("dos", "android");
        builder.appendQueryParameter("lang", getString(R.string.LANG));
        // "1" for CreateDatabaseActivity and its transparent subclass, "0" for any other host such
        // as PurchaseCloudBaseActivity.
        builder.appendQueryParameter("local", requireActivity() instanceof CreateDatabaseActivity ? "1" : "0");
        // Arguments exist only when the fragment was made by newInstanceWithTemplates.
        if (getArguments() != null)
            builder.appendQueryParameter("templates", getArguments().getString("templates"));
        webView.loadUrl(builder.build().toString());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((App) requireActivity().getApplication()).analyticsSendScreen("Crea database: template web");
    }

    private void choseTemplate(Uri uri) {
        FragmentActivity activity = requireActivity();
        // A "templates" parameter takes precedence: seed, label and file are then ignored.
        String templates = uri.getQueryParameter("templates");
        if (templates != null) {
            try {
                if (activity instanceof PurchaseCloudBaseActivity)
                    ((PurchaseCloudBaseActivity) activity).choseTemplateWeb(new JSONArray(templates));
                else if (activity instanceof CreateDatabaseActivity)
                    ((CreateDatabaseActivity) activity).choseTemplateWeb(new JSONArray(templates));
            } catch (JSONException e) {
                // A malformed list is only logged, and the page stays as it is.
                Timber.e(e);
            }
        } else if (activity instanceof PurchaseCloudBaseActivity) {
            ((PurchaseCloudBaseActivity) activity).choseTemplateWeb(uri.getQueryParameter("seed"), uri.getQueryParameter("label"));
        } else if (activity instanceof CreateDatabaseActivity) {
            ((CreateDatabaseActivity) activity).choseTemplateWeb(uri.getQueryParameter("seed"), uri.getQueryParameter("label"), uri.getQueryParameter("file"));
        }
    }
}
