package com.alvitra.patient.fragment;

/**
 * Lets a BackHandledFragment register itself with its host as the selected fragment.
 */
public interface BackHandledInterface {
	/**
	 * Set current selected fragment.
	 */
	public abstract void setSelectedFragment(
			BackHandledFragment backHandledFragment);

}
