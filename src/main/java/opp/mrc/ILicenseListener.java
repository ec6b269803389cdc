/*
 * Callback for license-check progress: LicenseManager passes each status code here, always with
 * null data.
 */
package opp.mrc;

public interface ILicenseListener {
	 public void handleLicenseUpdate(byte updateState, Object updateData);
}
