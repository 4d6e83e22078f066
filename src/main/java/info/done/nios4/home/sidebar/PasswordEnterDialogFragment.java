/*
 * Asks the logged-in user for the password and logs in again. onStart shows the stored user's
 * email. confirm, reached from the button or the Done key, sends user_login with that email and
 * the typed password. On success it stores the parsed response through UserLoginManager, resets
 * SidebarFragment.silentLoginNotLogged and closes the dialog. Only a successful reply closes the
 * dialog.
 */
package info.done.nios4.home.sidebar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.sellavo.utils.Request;

import info.done.nios4.R;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PasswordEnterDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

  private Unbinder unbinder;

  @BindView(R.id.email)
  TextView email;
  @BindView(R.id.password)
  EditText password;

  public static PasswordEnterDialogFragment newInstance() {
    return new PasswordEnterDialogFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

    View root = requireActivity().getLayoutInflater().inflate(R.layout.dialog_password_enter, null);
    unbinder = ButterKnife.bind(this, root);

    builder.setView(root);
    builder.setCancelable(true);

    return builder.create();
  }

  @Override
  public void onStart() {
    super.onStart();

    // requireNonNull throws if no user is stored, so this dialog may only be shown while a user is
    // logged in.
    email.setText(Objects.requireNonNull(UserLoginManager.getUser(getContext())).email);
    password.setOnEditorActionListener(this);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // The Done key ignores a blank password, but the confirm button sends whatever has been typed.
    if (actionId == EditorInfo.IME_ACTION_DONE && StringUtils.isNotBlank(password.getText().toString())) {
      confirm();

      return true;
    }
    return false;
  }

  @OnClick(R.id.confirm)
  void confirm() {
    final Context context = requireContext();

    final MasterWS ws = new MasterWS(
        context,
        true,
        true,
        false
    );
    ws.addEventListener(new Request.EventListener<JSONObject>() {
      @Override
      public void onSuccess(String responseRaw, JSONObject response) {
        // Parses the raw response text from ws into LoginResponse instead of using the JSONObject.
        UserLoginManager.update(context, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class), false);
        // Resetting the flag lets SidebarFragment treat the user as logged in again.
        SidebarFragment.silentLoginNotLogged = false;
        dismiss();
      }
    }).request("user_login", new HashMap<String, String>() {{
      put("token", null);
      put("email", Objects.requireNonNull(UserLoginManager.getUser(getContext())).email);
      // The password is read when the request is built, not when the reply arrives.
      put("password", password.getText().toString());
    }});
  }

  @Override
  public void onDestroyView() {
    // Unbinding after onStop leaves email and password null, so nothing may use them afterwards.
    unbinder.unbind();

    super.onDestroyView();
  }
}
