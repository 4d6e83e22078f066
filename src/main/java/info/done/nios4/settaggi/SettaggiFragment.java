/*
 * Base settings page whose defaults offer no add action, report no unsaved changes, and make add
 * and save do nothing.
 */
package info.done.nios4.settaggi;

import info.done.nios4.editing.FragmentSaveableWithChanges;

public abstract class SettaggiFragment extends FragmentSaveableWithChanges {
	public boolean settaggiHasAdd() {
		return false;
	}
	
	public void settaggiAdd() {
	}
	
	@Override
	public boolean hasChanges() {
		return false;
	}
	
	@Override
	public void save(SaveCallback cb) {
	}
}
