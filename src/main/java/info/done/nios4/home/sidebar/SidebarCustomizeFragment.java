/*
 * Shows the sidebar's customize panel, whose three buttons open a configured video link, open a
 * configured developer link, or ask the parent sidebar to go back. ButterKnife binds the click
 * handlers in onCreateView, and the stored Unbinder releases them in onDestroyView, so those two
 * calls stay paired for each view the fragment creates.
 */
package info.done.nios4.home.sidebar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.R;

public class SidebarCustomizeFragment extends Fragment {

	/**
	 * Set in onCreateView and used in onDestroyView; the fragment lifecycle only calls
	 * onDestroyView after a view was created, so it is not null there.
	 */
	private Unbinder unbinder;


	public static SidebarCustomizeFragment newInstance() {
		return new SidebarCustomizeFragment();
	}


	public SidebarCustomizeFragment() {}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_sidebar_customize, container, false);

		unbinder = ButterKnife.bind(this, view);

		return view;
	}


	@OnClick(R.id.video)
	void video() {
		// The link comes from a string resource, and ACTION_VIEW lets the system choose an app
		// that can open it.
		Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.config_video_url)));
		startActivity(videoIntent);
	}


	@OnClick(R.id.developer)
	void marketplace() {
		Intent developerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.config_developer_url)));
		startActivity(developerIntent);
	}


	@OnClick(R.id.back)
	void back() {
		// Back is handled by the parent; when this fragment is not nested in a SidebarFragment,
		// the click does nothing.
		Fragment parentFragment = getParentFragment();
		if (parentFragment instanceof SidebarFragment) {
			((SidebarFragment) parentFragment).onBackPressed();
		}
	}


	@Override
	public void onDestroyView() {
		unbinder.unbind();

		super.onDestroyView();
	}

}
