/*
 * Drives the home sidebar: a header for the current database, a list of moduli, and a menu panel
 * that swaps places with the list through an animation. onStart registers on EventBus and
 * refreshes the header, the top and bottom buttons and the list; later database, login and Syncone
 * events repeat parts of that refresh on the main thread. Picking a modulo stores its gguid in
 * moduloCorrenteGGUID, which Icepick keeps across recreation, posts a sticky CurrentModuloChanged
 * event and then asks HomeActivity to close the sidebar. wrapperVisibilityState records whether
 * the menu is open; openMenu and closeMenu flip it, load or unload the child SidebarMenuFragment,
 * and run an AnimatorSet held in wrapperAnimator.
 */
package info.done.nios4.home.sidebar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindColor;
import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.sellavo.utils.Request;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.addons.AddonsActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.report.ReportActivity;
import info.done.nios4.settaggi.SettaggiActivity;
import info.done.nios4.utils.ui.AnimatorUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SidebarFragment extends Fragment {

    /**
     * Shared by every instance and by the static silentLogin. It is set to true when user_login
     * fails with error code not_logged, set back to false on a successful response, and left
     * unchanged by any other error.
     */
    public static boolean silentLoginNotLogged = false;

    /**
     * Sets no arguments; the only state carried over a recreation is the field that Icepick
     * restores in onCreate.
     */
    public static SidebarFragment newInstance() {
        SidebarFragment fragment = new SidebarFragment();
        return fragment;
    }

    /**
     * ButterKnife fills these fields in onCreateView, and unbind in onDestroyView sets them to
     * null again. For that reason, callbacks that can fire later check for null before they touch
     * them.
     */
    @BindView(R.id.wrapper) View wrapper;

    @BindView(R.id.top_buttons_wrapper) View topButtonsWrapper;
    @BindView(R.id.sidebar_renew_button) View renewButton;
    @BindView(R.id.sidebar_renew_button_text) TextView renewButtonText;
    @BindView(R.id.sidebar_upgrade_cloud_button) View upgradeButton;
    @BindView(R.id.sidebar_purchase_unlock_button) View purchaseUnlockButton;

    @BindView(R.id.database_button_wrapper) View databaseButtonWrapper;
    @BindView(R.id.database_button) View databaseButton;
    @BindView(R.id.database_icon) ImageView databaseIcon;
    @BindView(R.id.database_name) TextView databaseName;
    @BindView(R.id.database_description) TextView databaseDescription;
    @BindView(R.id.menu_expand_icon) ImageView menuExpandIcon;

    @BindView(R.id.menu_wrapper) View menuWrapper;
    @BindView(R.id.moduli_wrapper) View moduliWrapper;
    @BindView(R.id.moduli_list) ListView moduliList;
    @BindView(R.id.bottom_buttons_wrapper) View bottomButtonsWrapper;
    @BindView(R.id.settings_button) View settingsButton;
    @BindView(R.id.addons_button) View addonsButton;
    @BindView(R.id.addons_button_divider) View addonsButtonDivider;
    @BindView(R.id.app_version) TextView appVersion;

    /**
     * The translation and rotation animations use this full value; the menu fade uses half of it.
     */
    @BindInt(R.integer.overlay_fade_duration) int animationDuration;
    @BindColor(R.color.accent) int accentColor;

    private ModuliAdapter moduliAdapter;

    /**
     * True while the menu is open and the moduli list is hidden. It is set before the animation
     * starts, so isMenuOpened reports the target state even while an animation is still running.
     */
    private boolean wrapperVisibilityState = false;
    /**
     * Holds the open or close animation that is currently running. The database button ignores
     * clicks while it runs, and clearMenuAnimation cancels it before a new one starts.
     */
    private AnimatorSet wrapperAnimator = null;

    private Unbinder unbinder;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sidebar, container, false);
        // The binding must come before setupModuliList, which uses moduliList.
        this.unbinder = ButterKnife.bind(this, view);
        Context context = inflater.getContext();

        setupModuliList(inflater);

        databaseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A click during a running animation is dropped, so a half-finished open or close
                // is never reversed in mid-flight.
                if (wrapperAnimator == null || !wrapperAnimator.isRunning()) {
                    toggleMenuVisibility(true);
                }
            }
        });

        // closeMenu returns at once unless the state is true. Forcing the state to true first
        // makes the zero-duration closeMenu lay out the closed arrangement: the menu is hidden and
        // the moduli list is shown at translationY 0.
        wrapperVisibilityState = true;
        closeMenu(false);

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version name and code are joined with a dot; for example, name 2.3 with code 45
            // gives 2.3.45 inside SIDEBAR_VERSION_s.
            appVersion.setText(getString(R.string.SIDEBAR_VERSION_s,info.versionName + "." + info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            appVersion.setVisibility(View.GONE);
        }

        boolean SHOW_ADDONS_BUTTON = getResources().getBoolean(R.bool.config_enable_addons);
        ViewUtils.setVisibility(addonsButton,SHOW_ADDONS_BUTTON);
        ViewUtils.setVisibility(addonsButtonDivider,SHOW_ADDONS_BUTTON);

        // This also recomputes whether the top buttons wrapper is shown.
        refreshPurchaseUnlockButtonVisibility();
        return view;
    }

    @Override public void onStart() {
        super.onStart();
        // Registration happens on every start and is balanced by unregister in onStop. Events are
        // therefore delivered only between onStart and onStop.
        EventBus.getDefault().register(this);
        // With no current database, the menu is opened without animation instead of showing an
        // empty moduli list.
        if (DatabaseManager.getCurrentDatabase(getActivity()) == null) {
            openMenu(false);
        }

        refreshDatabase();
        // This runs before selectFirstModulo, so the adapter has been asked to load the moduli of
        // the current database before selectFirstModulo scans it.
        refreshModuli();
        refreshPurchaseUnlockButtonVisibility();
        // A gguid restored by Icepick is kept. The first modulo is chosen only when nothing is
        // selected.
        if (moduloCorrenteGGUID == null) {
            selectFirstModulo();
        }
    }

    // static così da poter essere usato anche senza un'istanza di SidebarFragment
    public static boolean isPurchaseUnlockButtonVisible(Context context) {
        // A cloud database always hides the button. With no database or a local one, the button
        // shows only when all four later conditions hold.
        Database currentDatabase = DatabaseManager.getCurrentDatabase(context);
        if(currentDatabase != null && !currentDatabase.local) return false;

        return PurchaseUtils.isPlayBillingAvailableInCountry() &&
                PurchaseUnlock.isEnabled(context) &&
                !PurchaseUnlock.isPurchased(context) &&
                context.getResources().getBoolean(R.bool.config_show_unlock_purchase_in_sidebar);
    }
    public void refreshPurchaseUnlockButtonVisibility() {
        // When the fragment is detached, getContext is null and the button is hidden.
        boolean showButton = getContext() != null && isPurchaseUnlockButtonVisible(getContext());
        ViewUtils.setVisibility(purchaseUnlockButton, showButton);
        refreshTopButtonsWrapperVisibility();
    }

    public void refreshTopButtonsWrapperVisibility() {
        // The wrapper is visible if at least one of the three buttons is visible. That is why this
        // must run after their own visibility has been set.
        ViewUtils.setVisibility(topButtonsWrapper,
                renewButton.getVisibility() == View.VISIBLE ||
                upgradeButton.getVisibility() == View.VISIBLE ||
                purchaseUnlockButton.getVisibility() == View.VISIBLE);
    }

    public void silentLogin() {
        SidebarFragment.silentLogin(getActivity(), false);
    }

    public static void silentLogin(final Context context, final boolean notifyExpiredDatabases) {
        // Nothing is sent without a context or a logged-in user; in that case silentLoginNotLogged
        // keeps its previous value.
        if(context == null || !UserLoginManager.isLogged(context)) return;
        final MasterWS ws = new MasterWS(context, false, false, true);
        ws.addEventListener(new Request.EventListener<JSONObject>() {
            @Override public void onSuccess(String request, JSONObject response) {
                // The raw response body is parsed again with Gson into a LoginResponse.
                // notifyExpiredDatabases is passed through unchanged to UserLoginManager.update.
                UserLoginManager.update(context, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class), notifyExpiredDatabases);
                silentLoginNotLogged = false;
            }
            @Override public void onError(String request, String errorCode, String errorMessage) {
                if(errorCode.equals("not_logged")) {
                    silentLoginNotLogged = true;
                }
            }
        });
        ws.request("user_login");
    }

    /**
     * refreshDatabaseTopButtons has no isAdded check of its own, so it depends on this guard and
     * on the one in refreshModuli.
     */
    private void refreshDatabase() {
        if (!isAdded()) return;

        refreshDatabaseNameAndDescription();
        refreshDatabaseColor();
        refreshDatabaseTopButtons();
    }

    /**
     * The header is filled in one of three cases. With no database, the name and description are
     * blank and the icon is the local one. A local database gets the local description. A cloud
     * database shows the cloud description plus either NEVER_SYNC or the date and time of its last
     * sync.
     */
    private void refreshDatabaseNameAndDescription() {
        if (!isAdded()) return;
        
        Context context = requireContext();
        Database currentDatabase = DatabaseManager.getCurrentDatabase(getActivity());
        if (currentDatabase == null) {
            databaseName.setText("");
            databaseIcon.setImageResource(R.drawable.db_local);
            databaseDescription.setText("");
        } else {
            databaseName.setText(currentDatabase.label);
            if (currentDatabase.local) {
                databaseIcon.setImageResource(R.drawable.db_local);
                databaseDescription.setText(R.string.DATABASE_DESCRIPTION_LOCAL);
            } else {
                Date lastSync = currentDatabase.getLastSync(context);
                databaseIcon.setImageResource(R.drawable.db_cloud);
                if (lastSync == null) {
                    databaseDescription.setText(getString(R.string.DATABASE_DESCRIPTION_CLOUD) + " - " + getString(R.string.NEVER_SYNC));
                } else {
                    String date = DateFormat.getDateInstance(DateFormat.SHORT).format(lastSync);
                    // The date uses the locale's short format, while the time is always 24-hour
                    // HH:mm, for example 14:05.
                    String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastSync);
                    databaseDescription.setText(getString(R.string.DATABASE_DESCRIPTION_CLOUD) + " - " + getString(R.string.DATABASE_DESCRIPTION_CLOUD_SYNC, date, time));
                }
            }
        }
    }

    private void refreshDatabaseColor() {
        if (!isAdded()) return;

        Database currentDatabase = DatabaseManager.getCurrentDatabase(getActivity());
        int color = HomeUtils.getDatabaseColor(requireContext(), currentDatabase);
        int defaultColor = HomeUtils.getDatabaseDefaultColor(requireContext());
        databaseButtonWrapper.setBackgroundColor(color);
        // The icon is tinted with the accent colour only when the database colour equals the
        // default colour, since white would then stand out less. Every other colour gets a white
        // icon.
        menuExpandIcon.setColorFilter(color == defaultColor ? accentColor : Color.WHITE);
    }

    /**
     * With no database, every top button, the top wrapper and the bottom buttons wrapper are
     * hidden. A local database shows the upgrade button instead of the renew button. A cloud
     * database shows only the renew button, and only when its expiry is close.
     */
    private void refreshDatabaseTopButtons() {
        Database currentDatabase = DatabaseManager.getCurrentDatabase(getActivity());
        if (currentDatabase == null) {
            ViewUtils.setVisibility(topButtonsWrapper,false);
            ViewUtils.setVisibility(renewButton, false);
            ViewUtils.setVisibility(upgradeButton, false);
            ViewUtils.setVisibility(purchaseUnlockButton, false);
            ViewUtils.setVisibility(bottomButtonsWrapper, false);
        } else {
            if (currentDatabase.local) {
                ViewUtils.setVisibility(renewButton, false);
                ViewUtils.setVisibility(upgradeButton, true);
            } else {
                boolean showRenewButton = false;
                // The renew button is considered only for admins with a positive cloudScadenzaTID;
                // otherwise showRenewButton stays false and the button is hidden.
                if (currentDatabase.admin && currentDatabase.cloudScadenzaTID > 0) {
                    // The label uses the same test as startRenew. A database that is not priced
                    // per user and has cloudSize 0 gets the purchase label, which leads to
                    // startPurchaseUpgrade; every other database gets the renew label, which leads
                    // to startPurchaseRenew. The text is set even when the button then stays
                    // hidden.
                    renewButtonText.setText(
                            // progetto a 0mb senza prezzo per utente
                            !currentDatabase.pricePerUser && currentDatabase.cloudSize.equals("0") ?
                            R.string.SIDEBAR_PURCHASE_CLOUD :
                            R.string.SIDEBAR_RENEW_CLOUD
                    );
                    Date expiryDate = SynconeUtils.getDateFromTidUTC(currentDatabase.cloudScadenzaTID);
                    Date now = new Date();
                    // TimeUnit.DAYS.convert drops the fractional day, and 1 is then added. For
                    // example, 3.5 days ahead gives 4 (background 3), 10 days ahead gives 11
                    // (background 1), 13.9 days gives 14, and exactly 14 days gives 15, so the
                    // button stays hidden. An expiry 2.5 days in the past gives -1, which still
                    // falls in the most urgent band.
                    long daysForExpiry = (TimeUnit.DAYS.convert(expiryDate.getTime() - now.getTime(), TimeUnit.MILLISECONDS)) + 1;
                    if (daysForExpiry <= 4) {
                        renewButton.setBackgroundResource(R.drawable.sidebar_renew_button_3_bg);
                        showRenewButton = true;
                    } else if (daysForExpiry <= 8) {
                        renewButton.setBackgroundResource(R.drawable.sidebar_renew_button_2_bg);
                        showRenewButton = true;
                    } else if (daysForExpiry <= 14) {
                        renewButton.setBackgroundResource(R.drawable.sidebar_renew_button_1_bg);
                        showRenewButton = true;
                    }
                }
                ViewUtils.setVisibility(renewButton,showRenewButton);
                ViewUtils.setVisibility(upgradeButton, false);
            }
            // The bottom buttons wrapper is not shown here; refreshModuli does that once a
            // database exists.
            refreshPurchaseUnlockButtonVisibility();
            refreshTopButtonsWrapperVisibility();
        }
    }

    private void setupModuliList(LayoutInflater inflater) {
        // Icepick restores the gguid in onCreate, which runs before onCreateView, so a restored
        // selection is reapplied to the new adapter here.
        moduliAdapter = new ModuliAdapter(inflater);
        if (moduloCorrenteGGUID != null) moduliAdapter.setModuloCorrente(moduloCorrenteGGUID);
        moduliList.setAdapter(moduliAdapter);
        moduliList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = moduliAdapter.getItem(position);
                // Only ContentValues items stand for moduli. A tap on any other item type is
                // ignored, and a tapped modulo is opened outside the bin with archivio 0.
                if (item instanceof ContentValues) {
                    String gguid = ((ContentValues) item).getAsString("gguid");
                    selectModulo(gguid, false, 0);
                }
            }
        });
    }

    private void refreshModuli() {
        if (!isAdded()) return;

        Database currentDatabase = DatabaseManager.getCurrentDatabase(getActivity());
        // The top buttons are refreshed here as well, so callers that only refresh the moduli
        // still get the top buttons right.
        refreshDatabaseTopButtons();
        if (currentDatabase == null) {
            ViewUtils.setVisibility(bottomButtonsWrapper, false);
        } else {
            // The settings and addons buttons stay visible for every user but are enabled only
            // when the user params mark the user as admin. Disabled buttons are drawn at 25%
            // opacity.
            boolean isAdmin = SynconeJSONUtils.optTruthy(currentDatabase.syncone(getActivity()).getUserParamsOrEmpty(), "is_admin");
            ViewUtils.setVisibility(bottomButtonsWrapper, true);
            setBottomButtonEnabled(settingsButton, isAdmin);
            setBottomButtonEnabled(addonsButton, isAdmin);
        }
        // loadModuli is called even with a null database, so the adapter itself decides what to
        // show in that case.
        moduliAdapter.loadModuli(getActivity(), currentDatabase);
    }

    private static void setBottomButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .25f);
    }

    /**
     * Package-private so the Icepick helper in this package can read and write it directly. Null
     * means no modulo is selected.
     */
    String moduloCorrenteGGUID = null;

    /**
     * Seleziona un tab e aggiorna la ListView con la selezione
     * @param gguid id del tab (modulo)
     * @param cestino è da settare a true se si sta aprendo il tab riferito alla ricerca nel cestino
     */
    public void selectModulo(final String gguid, final boolean cestino, final int archivio) {
        // Reads comeAnagrafica from the stored modulo preferences, with false as the default, so
        // list taps and outside callers get the same flag.
        final boolean comeAnagrafica = ModuloFragment.getModuloPreferences(getContext(), gguid).optBoolean("comeAnagrafica", false);
        selectModulo(gguid, cestino, archivio, comeAnagrafica);
    }

    /**
     * Seleziona un tab e aggiorna la ListView con la selezione
     * @param gguid id del tab (modulo)
     * @param cestino è da settare a true se si sta aprendo il tab riferito alla ricerca nel cestino
     */
    public void selectModulo(final String gguid, final boolean cestino, final int archivio, final boolean comeAnagrafica) {
        // A Handler built with no arguments posts to the calling thread's Looper, so this method
        // has to be called from a thread that has one. The selection takes effect about 100 ms
        // after the call, and the sidebar closes about 100 ms after that.
        Handler handler = new Handler();
        // attende un attimo prima di selezionare il modulo
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                moduloCorrenteGGUID = gguid;
                moduliAdapter.setModuloCorrente(moduloCorrenteGGUID);
                // Posted as sticky, so subscribers that register later still receive the latest
                // selection.
                EventBus.getDefault().postSticky(new CurrentModuloChanged(gguid, cestino, archivio, comeAnagrafica));

                // attende qualche altro attimo prima di chiudere la sidebar
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {

                        // controlla che il fragment sia ancora attaccato
                        if (isAdded() && getActivity() != null) {
                            ((HomeActivity) getActivity()).closeSidebar();
                        }
                    }
                }, 100L);

            }
        }, 100);
    }

    public void selectFirstModulo() {
        // The selection is cleared first. If the adapter holds no ContentValues item, the fragment
        // ends up with no modulo selected and no event is posted.
        moduloCorrenteGGUID = null;
        moduliAdapter.setModuloCorrente(moduloCorrenteGGUID);
        ContentValues cvModulo = null;
        int position = -1;
        // Without a pending tutorial, the first ContentValues item wins. With a pending tutorial,
        // the scan keeps going until it reaches an anagrafica, documento or agenda form, and falls
        // back to the last ContentValues item if none is found. For example, with items [other, A
        // (a different formtype), B (TIPO_DOCUMENTO)], the result is A at position 1 without a
        // tutorial and B at position 2 with one.
        for (int i = 0; i < moduliAdapter.getCount(); i++) {
            Object item = moduliAdapter.getItem(i);
            if (item instanceof ContentValues) {
                cvModulo = (ContentValues) item;
                position = i;
                int formtype = cvModulo.getAsInteger("formtype");
                boolean isAnagraficaTutorial = formtype == ModuloFragment.TIPO_ANAGRAFICA || formtype == ModuloFragment.TIPO_DOCUMENTO || formtype == ModuloFragment.TIPO_AGENDA;
                if (!HomeActivity.willLaunchTutorial() || isAnagraficaTutorial) {
                    break;
                }
            }
        }

        if (cvModulo != null) {
            moduloCorrenteGGUID = cvModulo.getAsString("gguid");
            moduliAdapter.setModuloCorrente(moduloCorrenteGGUID);
            // Unlike selectModulo, the event is posted at once, uses comeAnagrafica false, and
            // does not close the sidebar.
            EventBus.getDefault().postSticky(new CurrentModuloChanged(moduloCorrenteGGUID, false, 0));

            moduliList.setSelection(position);
            // After jumping to the chosen row, a posted task scrolls smoothly back to the top. It
            // stops if, by the time it runs, the fragment is detached or the list field has been
            // set to null by unbind.
            moduliList.post(new Runnable() {
                @Override public void run() {
                    if(!SidebarFragment.this.isAdded() || moduliList == null) return;
                    moduliList.smoothScrollToPosition(0);
                }
            });
        }
    }

    @OnClick(R.id.sidebar_renew_button)
    void startRenew() {
        FragmentActivity activity = getActivity();
        // Purchases start only when the host is a HomeActivity and a current database exists;
        // otherwise the click does nothing.
        if (activity instanceof HomeActivity) {
            Database currentDatabase = DatabaseManager.getCurrentDatabase(getActivity());
            if(currentDatabase == null) return;
            if (currentDatabase.pricePerUser || !currentDatabase.cloudSize.equals("0")) {
                ((HomeActivity) activity).startPurchaseRenew();
            } else {
                ((HomeActivity) activity).startPurchaseUpgrade();
            }
        }
    }

    @OnClick(R.id.sidebar_purchase_unlock_button)
    void startPurchaseUnlock() {
        if (getActivity() != null) {
            PurchaseUtils.startPurchaseUnlockActivity(getActivity());
        }
    }

    @OnClick(R.id.sidebar_upgrade_cloud_button)
    void startUpgradeCloud() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).startPurchaseUpgrade();
        }
    }

    @OnClick(R.id.settings_button)
    void openSettings() {
        startActivity(new Intent(getActivity(), SettaggiActivity.class));
    }

    @OnClick(R.id.reports_button)
    void openReports() {
        startActivity(new Intent(getActivity(), ReportActivity.class));
    }

    @OnClick(R.id.addons_button)
    void openAddons() {
        startActivity(new Intent(getActivity(), AddonsActivity.class));
    }

    private void toggleMenuVisibility(boolean animated) {
        // Toggles based on the target state, not on the visible one, so a toggle during an
        // animation reverses the last requested direction.
        if (isMenuOpened()) {
            closeMenu(animated);
        } else {
            openMenu(animated);
        }
    }

    public boolean isMenuOpened() {
        return wrapperVisibilityState;
    }

    public void openMenu(boolean animated) {
        if (isMenuOpened()) return;
        wrapperVisibilityState = true;

        // Cancelling here, before the new menu fragment is loaded, means any end callback of a
        // cancelled close (which unloads child fragments) runs first rather than removing the
        // fresh menu.
        clearMenuAnimation();
        loadMenuFragment();

        // The moduli list slides down by the wrapper's height while the icon rotates from 180 to
        // 0. When the slide ends, the menu fades in over half the duration; for example, a
        // duration of 300 gives 300 ms of slide plus 150 ms of fade. The list becomes GONE at the
        // end of its slide.
        ObjectAnimator moduliWrapperAnimation = ObjectAnimator.ofFloat(moduliWrapper, "translationY", 0, wrapper.getHeight()).setDuration(animationDuration);
        moduliWrapperAnimation.addListener(new AnimatorUtils.Listener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                if (moduliWrapper != null) moduliWrapper.setVisibility(View.GONE);
            }
        });

        ObjectAnimator expandMenuIconAnimation = ObjectAnimator.ofFloat(menuExpandIcon, "rotation", 180, 0).setDuration(animationDuration);

        ObjectAnimator menuWrapperAnimation = ObjectAnimator.ofFloat(menuWrapper, "alpha", 0f, 1f).setDuration(animationDuration / 2);
        menuWrapperAnimation.addListener(new AnimatorUtils.Listener() {
            @Override public void onAnimationStart(Animator animation) {
                if (menuWrapper != null) menuWrapper.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animator animation) {}
        });

        wrapperAnimator = new AnimatorSet();
        wrapperAnimator.play(moduliWrapperAnimation).with(expandMenuIconAnimation);
        wrapperAnimator.play(menuWrapperAnimation).after(moduliWrapperAnimation);
        // A zero duration on the set overrides every child's duration, so the end states and their
        // listeners are applied without visible motion.
        if (!animated) wrapperAnimator.setDuration(0);
        wrapperAnimator.start();
    }

    public void closeMenu(boolean animated) {
        if (!isMenuOpened()) return;
        wrapperVisibilityState = false;

        clearMenuAnimation();

        // The menu fades out over half the duration while the icon turns from 0 to -180, which
        // looks the same as the 180 that openMenu starts from. The list slides back up only after
        // the fade ends, and at that point the menu becomes GONE and its child fragments are
        // removed.
        ObjectAnimator menuWrapperAnimation = ObjectAnimator.ofFloat(menuWrapper, "alpha", 1f, 0f).setDuration(animationDuration / 2);
        menuWrapperAnimation.addListener(new AnimatorUtils.Listener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                if (menuWrapper != null) menuWrapper.setVisibility(View.GONE);
                unloadMenuFragment();
            }
        });

        ObjectAnimator moduliWrapperAnimation = ObjectAnimator.ofFloat(moduliWrapper, "translationY", wrapper.getHeight(), 0).setDuration(animationDuration);
        moduliWrapperAnimation.addListener(new AnimatorUtils.Listener() {
            @Override public void onAnimationStart(Animator animation) {
                if (moduliWrapper != null) moduliWrapper.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animator animation) {}
        });

        ObjectAnimator expandMenuIconAnimation = ObjectAnimator.ofFloat(menuExpandIcon, "rotation", 0, -180).setDuration(animationDuration);

        wrapperAnimator = new AnimatorSet();
        wrapperAnimator.play(menuWrapperAnimation).with(expandMenuIconAnimation);
        wrapperAnimator.play(menuWrapperAnimation).before(moduliWrapperAnimation);
        if (!animated) wrapperAnimator.setDuration(0);
        wrapperAnimator.start();
    }

    private void clearMenuAnimation() {
        if (wrapperAnimator != null) {
            wrapperAnimator.cancel();
            wrapperAnimator = null;
        }
    }

    private void loadMenuFragment() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and popBackStackImmediate
        // does it synchronously. Sub-pages left over from the last open are therefore gone before
        // the fresh root menu is added.
        getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        loadMenuFragment(SidebarMenuFragment.newInstance());
    }

    public void loadMenuFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The root SidebarMenuFragment replaces the container without a back stack entry. Any
        // other fragment is pushed onto the back stack with enter and exit animations, so
        // onBackPressed can pop back to the page before it.
        if (!(fragment instanceof SidebarMenuFragment)) {
            transaction.addToBackStack(null);
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
        }
        transaction.replace(R.id.menu_container, fragment);
        transaction.commit();
    }

    private void unloadMenuFragment() {
        // Each child fragment is removed in its own transaction. The back stack is left untouched
        // here and is cleared by loadMenuFragment on the next open.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Returns true when the press was handled. With the menu open, a pushed sub-page is popped if
     * one exists, and otherwise the menu closes with animation. With the menu closed, it returns
     * false so the caller can handle the press.
     */
    public boolean onBackPressed() {
        if (isMenuOpened()) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                closeMenu(true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An immutable event carrying a selection. The three-argument constructor sets comeAnagrafica
     * to false.
     */
    public static class CurrentModuloChanged {
        private final String gguid;
        private final boolean cestino;
        private final int archivio;
        private final boolean comeAnagrafica;

        public CurrentModuloChanged(String gguid, boolean cestino, int archivio) {
            this(gguid, cestino, archivio, false);
        }

        public CurrentModuloChanged(String gguid, boolean cestino, int archivio, boolean comeAnagrafica) {
            this.gguid = gguid;
            this.cestino = cestino;
            this.archivio = archivio;
            this.comeAnagrafica = comeAnagrafica;
        }

        public String getModuloGguid() {
            return gguid;
        }

        public boolean isCestino() {
            return cestino;
        }

        public int getArchivio() {
            return archivio;
        }

        public boolean isComeAnagrafica() {
            return comeAnagrafica;
        }
    }

    //region Events
    @Subscribe(threadMode = ThreadMode.MAIN) public void OnDatabasesUpdated(DatabaseManager.DatabasesUpdated databasesUpdated) {
        refreshDatabase();
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void OnCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged currentDatabaseChanged) {
        // The moduli are reloaded before selectFirstModulo scans the adapter. selectFirstModulo
        // then always replaces any earlier selection, even one restored by Icepick.
        refreshDatabase();
        refreshModuli();
        refreshPurchaseUnlockButtonVisibility();
        selectFirstModulo(); // questo è per deselezionare gli altri moduli
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void OnUserLoginChanged(UserLoginManager.UserLoginChanged userLoginChanged) {
        refreshDatabase();
        refreshPurchaseUnlockButtonVisibility();
    }

    /**
     * The name and description are refreshed on every update, since the last sync time may have
     * changed. The colour is refreshed only when so_settings changed. The moduli are reloaded only
     * when so_forms, so_tables or so_users changed, and the current selection is kept unless it is
     * null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void OnSynconeEvent(final SynconeEvents.DidUpdate didUpdate) {
        refreshDatabaseNameAndDescription();
        if (didUpdate.didUpdateTable("so_settings")) {
            refreshDatabaseColor();
        }
        if (didUpdate.didUpdateTable("so_forms") || didUpdate.didUpdateTable("so_tables") || didUpdate.didUpdateTable("so_users")) {
            refreshModuli();
            if (moduloCorrenteGGUID == null) selectFirstModulo();
        }
    }

    // Chiude il menu laterale all'evento Success di Syncone
    @Subscribe(threadMode = ThreadMode.MAIN) public void OnSynconeEvent(SynconeEvents.Success success) {
        // closeMenu does nothing when the menu is already closed.
        closeMenu(true);
    }

    //endregion Events


    @Override public void onSaveInstanceState(Bundle outState) {
        // The gguid goes into the Bundle before super saves the fragment's own state.
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring here, before onCreateView, lets setupModuliList pass the restored gguid to the
        // new adapter.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override public void onDestroyView() {
        // The animation is cancelled while the views are still bound, so any end callbacks it
        // triggers act on live views rather than on fields already set to null.
        clearMenuAnimation();
        unbinder.unbind();
        super.onDestroyView();
    }

}
