package com.pritedex.locator.sharetools;

/**
 * Provider for text to share to different services. 
 * 
 * Services may allow more or less text. Any of the items
 * may be null, and then should be backfilled with the 
 * default text. If the DefaultText is non-null, then
 * there is no need to non-null the other services.
 * 
 */
public interface TextSource {
	/**
	 * The text to show on services which don't modify it. 
	 */
	String DefaultText(); 
	
	/**
	 * Text to show for Twitter.
	 * 
	 * @return Text for twitter.
	 */
	String TwitterText();
	
	/**
	 * Text to show for FACEBOOK's share dialog.
	 *  
	 * @return Text for facebook's share dialog.
	 */
	String FacebookText();
	
	/**
	 * Text to show for Email.
	 * 
	 * @return Text for email.
	 */
	String EmailText();
}
