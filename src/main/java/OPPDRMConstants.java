public interface OPPDRMConstants {
	
	
	/** Standard DRM mode */
	public static final int DRM_STANDARD_MODE = 500;
	/** Maximum run mode */
	public static final int DRM_MAX_RUN_MODE = 501;
	/** Maximum days mode */
	public static final int DRM_MAX_DAYS_MODE = 502;
	/** Pay per play mode */
	public static final int DRM_PAY_PER_PLAY_MODE = 503;
	
	/** DRM Purchase Via MO message **/
	public static final int DRM_PURCHASE_VIA_MO = 100;
	/** DRM Purchase via DLAPI **/
	public static final int DRM_PURCHASE_VIA_DLAPI = 101;
	/** DRM Purchase via WAP purchase URL **/
	public static final int DRM_PURCHASE_VIA_WAP = 102;
	
	
	/** Text alignment **/
	public static final int ALIGN_LEFT = 20;
	/** Text alignment **/
	public static final int ALIGN_CENTER = 17;
	/** Text alignment **/
	public static final int ALIGN_RIGHT = 24;
	
	/**
	 * Vertical gap in pixels added after each font height when OPPDRMString moves down to the next
	 * wrapped line.
	 */
	public static final int LINE_SPACING = 2;
	
	public static final int TOP_MARGIN = 2;
	
	public static final int SIDE_MARGIN = 5;
	
	/**
	 * Styles are single bits tested with a bitwise AND; OPPDRMTextInput checks alpha first, then
	 * alpha-numeric, then numeric.
	 */
	public static final int STYLE_NUMERIC = 0x0040;
	public static final int STYLE_ALPHA = 0x0080;
	public static final int STYLE_ALPHA_NUMERIC = 0x0100;
}
