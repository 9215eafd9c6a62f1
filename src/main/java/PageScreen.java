/*
 * Shows pages described by a server as compact binary element streams and runs the actions their
 * widgets carry. A page comes from an in-memory cache, the record store or an HTTP request. It is
 * inflated and read element by element into a tree of widgets, with a stack of open containers
 * deciding where each new widget goes. Focus and trigger events reach onEvent, which highlights
 * widgets, toggles form items or calls runAction; runAction loads pages, submits forms, sends SMS,
 * opens a browser, downloads crosswords or shows popups. Nearly all state is static and shared
 * across these calls. start() must run first, because it creates the single instance that loadPage
 * and runAction add to and search, and shutdown() clears that state again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

/**
 * One page display exists at a time: almost every field is static, instance is set in the
 * constructor and nulled by shutdown, and the static methods reach the widget tree through it.
 */
public final class PageScreen extends Scene {

	// property key: the action string of a link
	public static final TreeNode 
			KEY_ACTION = new TreeNode();
	
	// property keys for form elements: submitted value, element type, select options,
	// real text of a masked input and the input hint
	private static TreeNode
			KEY_VALUE = new TreeNode(),
			KEY_TYPE = new TreeNode(),
			KEY_OPTIONS = new TreeNode(),
			KEY_MASK = new TreeNode(),
			KEY_HINT = new TreeNode(),
			textStyle = new TreeNode( WidgetPainter.labelKey );

	// the server URL
	private static String serverUrl;

	// history data 
	private static Vector
			history = new Vector(),
			hiddenParams = new Vector();
	
	// the currently shown page
	private static String currentPage;
	
	// the widget which represents a button of the page
	private static Widget2 
			defaultButton;
	
	/**
	 * Both tables are emptied at the start of every loadPage and in shutdown, so their entries
	 * only live for one page. imageCache is keyed by an "&i=" link or by a theme record value;
	 * popupOptions maps a popup id to alternating text and action strings.
	 */
	private static Hashtable
			// cached images 
			imageCache = new Hashtable(),
			// map for the popups of the page
			popupOptions = new Hashtable();

	/**
	 * Set by the constructor and cleared by shutdown; loadPage, runAction and restore dereference
	 * it, so they need start() to have run first.
	 */
	public static PageScreen
			instance;
	
	// home-URL
	private static String
			homeUrl;
	
	/**
	 * Holds the original value of the color property that the focus animation is changing, so the
	 * next focus event can put it back before starting a new highlight.
	 */
	private static int 
			savedColor;
	
	// list of requested pages (URL + format-info)
	private static Vector
			pendingPages = new Vector();
	
	/**
	 * initialized becomes true after the first network load and from then on lets loadPage fetch
	 * without asking the user; restore resets pendingNavigate.
	 */
	public static boolean 
			pendingNavigate = false,
			busy = false,
			initialized = false;
	
	// the timer for automatic reload of a view
	private static RepeatTimer reloadTimer;
	
	// the highlight animation of the focused item
	private static GradientBar menu;

	/**
	 * Byte counts for the previous and the current calendar month, filled in by addTraffic and
	 * saved by saveTrafficStats.
	 */
	static int lastMonthBytes = 0;
	static int thisMonthBytes = 0;
	/**
	 * Extra bytes added to the count of every fetch, set by the server through CMD|DATADIFF.
	 */
	private static int dataDiff = 0;
	/**
	 * Month number, 1 to 12, that thisMonthBytes belongs to; 0 means no month has been counted
	 * yet, so the first addTraffic call starts a new month.
	 */
	private static byte dataMonth = 0;
	
	/**
	 * Reset by the constructor each time a page screen is created.
	 */
	public static long startTime = System.currentTimeMillis();
	public static boolean paused = false;
	public static boolean hasDownloaded = false;
	/**
	 * Set when the user declines a retry. The element loop in loadPage stops on it, and loadPage
	 * then shuts the display down.
	 */
	private static boolean aborted = false;
	/**
	 * Filled by the "download&" action: the name comes from a stored record, and the data, info
	 * and skin fields hold what was fetched for it.
	 */
	public static String crosswordName;
	public static byte[] crosswordData;
	public static byte[] crosswordInfo;
	public static byte[] skinData;
	public static String skinName;

	// in-memory cache: keys and data
	private static Vector 
			cacheKeys = new Vector(),
			cacheValues = new Vector();

	// theme entries, five per row: record name, widget type, property, value kind, loaded value
	private static Object[] themeTable = {
		"TEXT_COLOR_FOCUSED", WidgetPainter.rootKey, WidgetPainter.focusedColorKey, "int", null,
		"BACKGROUND_TILE_3X3_FOCUSED", textStyle, WidgetPainter.focusedFrameKey, "img", null,
		"BACKGROUND_TILE_3X3_FOCUSED", WidgetPainter.choiceItemKey, WidgetPainter.focusedFrameKey, "img", null,
		"SCROLLBAR_COLOR", WidgetPainter.scrollBarKey, WidgetPainter.barFillKey, "int", null,
		"SCROLLBAR_COLOR_BACK", WidgetPainter.scrollBarKey, WidgetPainter.fillKey, "int", null };

	// store the link of the last focused item
	private static String pendingLink;
	
	//------------------------------------------------------------------

	/**
	 * constructor: creates the page screen for the given home URL
	 */
	private PageScreen( String url ) {
		// Width and height are clamped to at least 1, so the scene still gets a positive size
		// while Game.screenWidth or screenHeight is zero.
		super( WidgetPainter.panelKey, 0, 0, (Game.screenWidth > 0 ? Game.screenWidth : 1 ), (Game.screenHeight > 0 ? Game.screenHeight : 1) );

		opaque = true;
		// Assigned first, because every static helper called after construction reaches the widget
		// tree through instance.
		instance = this;
		aborted = false;
		homeUrl = url;
		// startTime is reset here as well as at class load, so it marks the opening of this page
		// display.
		startTime = System.currentTimeMillis();
		
		Game.prepareScreen();
	}

	/**
	 * this recursive method deletes all child widgets of the group
	 */
	private static void destroyTree( WidgetGroup group ) {

		// Runs from the last child to the first, so removing child i never shifts the children
		// still to be visited. The recursion empties a subgroup before the subgroup itself is
		// removed from its parent.
		for ( int i = group.childCount() - 1; i >= 0; i-- ) {

			Widget2 w = group.getChild( i );

			if ( w instanceof WidgetGroup ) {
				destroyTree( (WidgetGroup) w );
			}

			// Each removed widget is also unlinked and detached, so nothing in the tree keeps a
			// reference to it.
			group.removeChild( w );
			w.unlinkFromAncestors();
			w.detach();
		}
	}

	// returns received document, asks the user to retry on failure
	public final static byte[] fetchWithRetry( String url, 
			String cachePrefix, boolean keep, boolean forceLoading, int progressStart, int progressEnd ) {

		// Records whether the progress popup was up, because the retry dialog hides it and it must
		// come back after a retry.
		boolean progress = MessagePopup.isShowing();
		
		// There is no retry limit: the request repeats for as long as the user chooses retry in
		// the dialog.
		while ( true ) {
			byte[] data = fetch( url, cachePrefix, keep, false, forceLoading, progressStart, progressEnd );
		
			// A null or zero-length reply both count as a failure.
			if ( data == null || data.length == 0 ) {
				MessagePopup.setVisible( false );
				if ( PromptScreen.showDialog( 71, 50, 56 ) ) {
					if ( progress ) {
						MessagePopup.setVisible( true );
					}
					// try again
				} else {
					// abort
					aborted = true;
					// A declined retry sets aborted before returning null. loadPage checks that
					// flag to stop reading elements and shut down.
					return null;
				}
			} else {
				return data;
			}
		}
	}

	
	/**
	 * special method to fetch the requested document
	 * @return null in case of errors, data as byte array otherwise
	 * @param URL request parameters to append to the server URL
	 * @param cachePrefix string prepended to the request to build the caching key
	 * @param keep TRUE: keep data in the cache, FALSE: don't keep data
	 * @param recursive for internal use: TRUE indicates recursive call (long request split into shorter parts)
	 * @param progressStart position in the progress bar where this method started
	 * @param progressEnd position in the progress bar where this method should finish
	 */
	private static byte[] fetch( String URL, 
			String cachePrefix, boolean keep, boolean 
			recursive, boolean forceLoading, int progressStart, int progressEnd ) {

		ByteArrayOutputStream buffer;
		InputStream istrm = null;
		InputConnection hc = null;
		String cacheKey = null;
		
		// encode the web address
		if ( URL.indexOf(' ') >= 0 ) {
			URL = URL.replace( ' ', '+' );
		}

		// check for existence of the server URL
		if ( (serverUrl == null) && ((serverUrl = Game.midlet.getAppProperty( "serverURL" ) ) == null || ( serverUrl.length() == 0 )) ) {
			// add standard URL
			serverUrl = "http://server.example/path/?";
		}
		
		String midletSignature = null;
		boolean firstUse = false;
		
		// Only top-level calls decorate the request and consult the cache. Recursive calls are
		// pieces of a split request: they go straight to the network and leave cacheKey null.
		if ( !recursive ) {

			// use the passed prefix + URL as caching key
			cacheKey = cachePrefix + URL;		
			
			// the screen dimensions, user ID and format differentiate pages 
			// requested for different display types
			URL = URL + "&c=" + Game.screenWidth + "x" + Game.screenHeight + "&f=" + Game.getSetting( 0 );
			
			// check if user ID exists
			String uidKey = "RE|UID";
			// A stored user id and business name are added URL-encoded, without keeping escapes,
			// so their own '%' and '+' characters are encoded too.
			if ( Game.recordExists( "RE|UID" ) ) {
				URL = URL + "&u=" + urlEncode( Game.readString( uidKey ).toCharArray(), false );
			}
			
			// check if business name exists
			String brandKey = "BR|NAME";
			if ( Game.recordExists( "BR|NAME" ) ) {
				URL = URL + "&b=" + urlEncode( Game.readString( brandKey ).toCharArray(), false );
			}
			
			// image requests keep their key without the screen parameters
			if ( !URL.startsWith( "&i=" ) ) {
				// Image requests (URL starting "&i=") keep the short key built above, prefix plus
				// bare link, because images don't depend on screen or user. Every other request
				// gets a key that includes the added parameters; for example prefix "PG|" and page
				// "home" on a 240x320 screen give "PG|home&c=240x320&f=" followed by the format
				// setting and any user and brand parts.
				cacheKey = new StringBuffer().append(cachePrefix).append(URL).toString();
			}

			// The signature joins the application version, channel, port and the platform string.
			// A null platform property still becomes the text "null" because of the string
			// concatenation.
			midletSignature = "&v=" + Game.midlet.getAppProperty( "MIDlet-Version" ) 
				+ "&h=" + Game.midlet.getAppProperty( "channelId" ) + "&r=" 
				+ Game.midlet.getAppProperty( "portId" ) + "&m=" 
				+ urlEncode( ( "" + System.getProperty( "microedition.platform" ) ).toCharArray(), true );
			
			String midletSignatureOld = Game.readString( "midletVersionSignature" );
			// The signature is compared with the one stored after the last request. When a user id
			// exists and the two differ, this request carries "&a=", the '^'-joined names of all
			// stored records, and the new signature. The new signature is saved at the end, so
			// only the first request after a change carries this block.
			if ( Game.recordExists( uidKey ) && !midletSignature.equals( midletSignatureOld ) ) {
				// first use of this version
				firstUse = true;
				URL += "&a=";
				
				// append the names of the stored records
				StringBuffer rmsNames = new StringBuffer();
				// Record names are taken from Game.recordIndex in its enumeration order. For
				// example records A and B give "A^B" once the trailing '^' is cut.
				Enumeration savedNames = Game.recordIndex.keys();
				while ( savedNames.hasMoreElements() ) { 
					rmsNames.append( (String)savedNames.nextElement() ); 
					rmsNames.append( '^' );
				}
				if ( rmsNames.length() > 0 ) {
					// cut last '^' 
					rmsNames.setLength( rmsNames.length() - 1 );
				}
				// Encoded with keepEscapes set, so '%' and '+' inside record names pass through
				// unchanged.
				URL += urlEncode( rmsNames.toString().toCharArray(), true );

				// append tail with current info about midlet
				URL += midletSignature;
			} 
			
			// add timestamp 
			URL += "&t=" + Long.toString( System.currentTimeMillis(), 0x10 );
			
			// check if we have the data stored somewhere
			byte[] data;
			// The timestamp added just above comes after the key was fixed, so it never affects
			// caching; it only makes each request URL different. A cached copy, looked up in the
			// record store first and then in memory, ends the call before any network access.
			if ( isCached( cacheKey ) ) {
				if ( (data = getCachedBytes( cacheKey )) != null ) {
					return data;
				}
			}
		}

		// A request longer than 256 characters, counting the server URL, is sent in pieces. The
		// final download then uses the second half of the progress range; for example progressEnd
		// 50 gives progressStart 25.
		if ( URL.length() + serverUrl.length() > 256 ) {
			// request in URL is too long, must be sent in multiple parts
			progressStart = progressEnd / 2;
			MessagePopup.showMessage( 4 );
			if ( MessagePopup.isShowing() ) {
				MessagePopup.setProgress( MessagePopup.getProgress() );
			}
			String sessionID = "";
			// The whole request is encoded once more with escapes kept, so existing %xx sequences
			// are not encoded a second time.
			String urlOrig = urlEncode( URL.toCharArray(), true );
			String uid = "&u=" + urlEncode( String.valueOf( Game.readString( "RE|UID" ) ).toCharArray(), false );
			int index = 0;
			int lengthTotal = urlOrig.length();
			while ( index < lengthTotal ) {

				// Each piece carries the session id returned by the previous piece. The first
				// piece sends an empty id.
				String pieceQuery = "&p=mg" + uid + "&s=" + sessionID + "&d=";
				// The piece length is whatever fits in 256 characters after the server URL and the
				// piece header. For example a 40-character server URL and a 30-character header
				// leave 186 characters, or fewer at the end of the data.
				int part = Game.min( 256 - pieceQuery.length() - serverUrl.length(), lengthTotal - index );
				// ensure that we don't cut an escape sequence
				String urlPart = urlOrig.substring( index, index + part );

				// If a '%' falls within the last two characters, its escape would be split between
				// two pieces, so the piece is cut to end just before that '%'. With a piece length
				// of 186 and a '%' at index 185 the piece shrinks by one; with the '%' at 184 it
				// shrinks by two.
				if ( urlPart.lastIndexOf('%') >= 0 && urlPart.lastIndexOf('%') > urlPart.length() - 3 ) {
					part -= (urlPart.length() - urlPart.lastIndexOf('%'));
					urlPart = urlOrig.substring(index, index + part);
				}

				pieceQuery += urlPart;
				// Each piece is fetched recursively, with a progress range proportional to its
				// share of the characters. The reply must be exactly 12 bytes and becomes the
				// session id; any other reply ends the whole request with null.
				byte[] sessionReply = fetch( pieceQuery, "", false, true, forceLoading, index * 100 / lengthTotal, (index + part) * 100 / lengthTotal );
				// store the session number from the server 
				if( sessionReply != null && sessionReply.length == 12 ) { 
					sessionID = new String( sessionReply );
				} else {
					return null;
				}

				index += part;
			}
			// After the last piece, the real request names only the session id, with the server
			// URL as its prefix.
			URL = serverUrl + "&s=" + sessionID;
			MessagePopup.showMessage( 2 );

		} else {

			URL = serverUrl + URL;
		
		}
		MessagePopup.setVisible( true );

		// The repaint hint is saved here and restored once reading ends, whether the read
		// succeeded or failed.
		int oldLimit = Game.repaintHint;
		boolean lengthKnown = false;
		// Until a length prefix has been read, reading stops after 4096 bytes.
		int expectedLength = 4096;
		
		buffer = new ByteArrayOutputStream( 4096 );

		boolean successfulFetch = true;
		int progress = 0;
		
		try {

			hc = (InputConnection)Connector.open( URL );
			Game.serviceEvents();

			istrm = hc.openInputStream();
			// The request length is counted as traffic as soon as the stream opens.
			addTraffic( URL.length() );
			
			if( forceLoading ) {
				Game.requestRepaint();
			}
			
			// the header bytes of the length prefix, counted for the transfer statistics
			int prefixLength = 0;
			// Replies may start with a decimal length ended by '^'. For example "12^abcdefghijkl"
			// sets expectedLength to 12 and reads exactly those twelve bytes. A '^' that arrives
			// before any digit is counted in prefixLength and skipped.
			int read;
			
			// Read from the input stream until all data are read
			while ( (buffer.size() < expectedLength) && ((read = istrm.read()) != -1) ) {

				// Only the first '^' after some bytes is taken as the length marker. Once
				// lengthKnown is set, later '^' bytes are ordinary data.
				if ( (read == '^') && !lengthKnown ) {

					if ( buffer.size() > 0 ) {
						// convert number string in the actual length
						try {
			
							// The collected digits are parsed into the expected length, and a new
							// buffer of that size replaces the digit buffer.
							expectedLength = Integer.parseInt( new String( buffer.toByteArray() ) );
							prefixLength += buffer.size() + 1;
							lengthKnown = true;
							buffer = new ByteArrayOutputStream( expectedLength );
							
						} catch( Exception ex) {
							// If the digits don't parse, lengthKnown is still set and the bytes
							// are discarded, so the 4096-byte cap stays and later '^' bytes count
							// as data.
							lengthKnown = true;
						}
						// reset content of "length string"
						buffer.reset();
					} else {
						prefixLength++;
					}
				} else {
					
					buffer.write(read);
					// update progress indicator (expensive operation => don't do it too often)
					if ( ++progress > 100 || buffer.size() == expectedLength ) {
						progress = 0;
						if ( lengthKnown && forceLoading ) {
							MessagePopup.setProgress( progressStart + (buffer.size() * (progressEnd - progressStart) / expectedLength) );
						}						
					}
				}

				// Events are serviced after every byte, so the interface keeps responding during
				// long downloads.
				Game.serviceEvents();
			}

			// The traffic count is the payload plus the prefix characters plus the server-set
			// dataDiff.
			addTraffic( buffer.size() + prefixLength + dataDiff );
			
			istrm.close();
			hc.close();			
			
		} catch (Exception ex) {
			// Any failure makes the result null. Both closes are tried and their own exceptions
			// ignored, which also covers a stream or connection that was never opened.
			successfulFetch = false;
			buffer = null;
			try { istrm.close(); } catch ( Exception e ) { }
			try { hc.close(); } catch ( Exception e ) { }
		}

		Game.restoreRepaintHint( oldLimit, true );
		
		byte[] data;
		if( buffer != null ) {
			data = buffer.toByteArray();
		} else {
			data = null;
		}

		// Only successful non-null replies with keep set are written to the record store, under
		// the key computed above.
		if ( keep && successfulFetch && data != null ) {
			// keep data in the store so that next time we don't have to go over internet
			Game.writeRecord( cacheKey, data );
		}
		
		// The new signature is stored once the request has run, whatever its result was.
		if ( firstUse ) { 
			// remember the sent signature for the next time
			Game.writeString( "midletVersionSignature", midletSignature );
		}
		
		return data;
	}

	//------------------------------------------------------------------

	/**
	 * stops and removes the focus highlight
	 */
	private static void removeHighlight() {
		// Stopping the animation before dropping the reference leaves no running highlight behind.
		if ( menu != null ) {
			menu.stop();
			menu = null;
		}
	}
	
	//------------------------------------------------------------------

	/**
	 * stops timer for automatic reloading of this site
	 */
	private static void stopReloadTimer() {
		// The timer is stopped before the reference is dropped, so a timer started for an earlier
		// page cannot fire a reload later.
		if ( reloadTimer != null ) {
			reloadTimer.stop();
			reloadTimer = null;
		}
	}

	/**
	 * loads the given page from the cache or the server and builds its widgets
	 */
	private static boolean loadPage( String page, boolean keepInHistory ) {
		
		// The whole load is repeated when a failure is retried. A retry sets keepInHistory false,
		// so the page is not pushed onto the history a second time.
		boolean retry = true;
		ChoiceItem exitButton = null;
		while ( retry ){
			retry = false;
			
			boolean serverCall = false;
			
			// State from the previous page is reset before anything else: images, popups, hidden
			// form parameters and the default button.
			imageCache.clear();
			popupOptions.clear();
			hiddenParams.removeAllElements();
			defaultButton = null;

			MessagePopup.showMessage( 3 );
			MessagePopup.setVisible( true );

			// stop and remove the timer for re-loading this site 
			stopReloadTimer();

			removeHighlight();

			boolean addedToHistory = false;
			exitButton = null;
			// The page is pushed onto the history only when it differs from the last entry.
			// addedToHistory lets the early exits below undo that push.
			if ( keepInHistory && !page.equals( history.size() == 0 ? null : (String)history.lastElement() ) ) {
				// URL is not the same as the last URL in the history
				history.addElement( page );
				addedToHistory = true;
			}

			currentPage = page;

			DataInputStream reader = null;
			ByteArrayInputStream bais = null;
			String key = null;
			try {
				// The key adds screen size and format setting to the page, so layouts for
				// different displays are cached apart. For example page "home" on 240x320 gives
				// "PG|home&c=240x320&f=" plus the setting.
				key = new StringBuffer()
					.append("PG|")
					.append(page)
					.append("&c=").append(Game.screenWidth).append("x").append(Game.screenHeight)
					.append("&f=").append(Game.getSetting( 0 ))
					.toString();
				
				// The key moves to the end of pendingPages, so the vector holds each key once,
				// ordered by most recent request.
				if ( pendingPages.contains( key ) ) {
					pendingPages.removeElement( key );
				}
				pendingPages.addElement( key );

				byte[] data = getCachedBytes( key );

				boolean validData = false;
				// When no cached copy exists, a stored "BR|PG|" record is used. serverCall then
				// marks the page as coming from that record, and the progress popup is hidden.
				if ( data == null && (data = Game.readRecord( "BR|PG|" + page )) != null ) {
					serverCall = true;
					MessagePopup.setVisible( false );
				}

				if ( data != null) {
					
					// Page data is compressed and begins with an 8-byte expiry time in
					// milliseconds. An expired copy is removed and treated as missing.
					reader = new DataInputStream( new InflaterStream( bais = new ByteArrayInputStream( data ) ) );
					long expiration = reader.readLong();
					if ( expiration < System.currentTimeMillis() ) {
						removeCached( key );
					} else {
						validData = true;
					}
				}

				// Before the first network load the user must agree to it. Declining undoes the
				// history push and reports failure. After initialized is set, no prompt is shown.
				if ( !validData ) {
					// no data found, user can decide to fetch page from network
					
					if ( !initialized && !PromptScreen.showPrompt( 72 ) ) {
						if ( addedToHistory ) {
							history.removeElementAt( history.size() - 1 );
						}
						return false;
					}
					// The page is refreshed and the popup background redrawn before the network
					// work starts.
					instance.refresh();

					MessagePopup.redrawBackground();
					initialized = true;
					// serverCall is cleared because the page will now come from the network, not
					// the stored record.
					serverCall = false;

					// upload the pending data first
					if ( Game.pendingUploads.size() > 0 ) {
						// Queued uploads are sent before the page is requested.
						PageScreen.uploadPending( MessagePopup.getProgress(), 100 );
					}

					// A loading text stored under "BR|LOADING" replaces the standard message.
					if ( isCached( "BR|LOADING" ) ) {
						MessagePopup.setText( Game.readString( "BR|LOADING" ) );
					} else {
						MessagePopup.showMessage( 2 );
					}

					// The page is fetched without keep, with progress from 0 to 50; the decoding
					// loop fills 50 to 100. Failure shuts the display down.
					if ( (data = fetchWithRetry( page, "PG|", false, true, 0, 50 )) == null || data.length == 0 ) {

						// no way to display the requested page
						shutdown();
						return false;
					}

					reader = new DataInputStream( new InflaterStream( bais = new ByteArrayInputStream( data ) ) );
					long expiration = reader.readLong();
					// A fetched page is stored under the page key only if it has not already
					// expired.
					if ( expiration > System.currentTimeMillis() ) {
						Game.writeRecord( key, data );
					}

				}

				// a retry declined before this page must not stop its elements
				aborted = false;
				// The old widgets are removed only at this point, after new data is in hand, so a
				// failure earlier in this pass never empties the screen.
				destroyTree( instance );

				// lastWidget is the widget made by the previous element. A following element with
				// exactly the same rectangle changes it instead of stacking a new widget.
				// Interactive elements reset it to null, so they are never merged with.
				Widget2 lastWidget = null;

				// Stack of open containers: new widgets go into the top one. Scroll panes (8) and
				// link containers (19) push, and the same ids with x equal to -32768 pop.
				Vector 
						containerVector = new Vector();

				// Theme values are reloaded before building, so record elements stored by earlier
				// pages are in effect.
				refreshThemeValues();

				// add PageScreen as start container
				containerVector.addElement( instance );

				// Each element starts with a one-byte id followed by its fields. Reading stops at
				// the end of the stream or when aborted is set.
				int elementId, progress = 0;

				// read the elements of the page
				while ( !aborted && (( elementId = reader.read() ) != -1) ) {

					switch ( elementId ) {

					// A box with the page's own rectangle colors the page itself, and a box
					// matching the last widget colors that widget. Only otherwise is a new spacer
					// added.
					case 0: {
						// box with background color
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int color = reader.readInt();

						// check whether we apply the value to the page itself
						if ( x == instance.getLeft() && y == instance.getTop() && widgetWidth == instance.getWidth2() && widgetHeight == instance.getHeight2() ) {
							instance.setBackgroundColor( color );
							break;
						}
						if ( lastWidget != null && lastWidget.getLeft() == x && lastWidget.getTop() == y
								&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							lastWidget.setBackgroundColor( color );
							break;
						}

						Widget2 widget;
						applyTheme( widget = new SpacerItem( x, y, widgetWidth, widgetHeight ) );
						lastWidget = widget;
						widget.setBackgroundColor( color );
						((WidgetGroup) containerVector.lastElement()).addChild( widget );
						break;
					}

					// Same merge rule as case 0, but the color goes to the border.
					case 1: {
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int color = reader.readInt();

						if ( lastWidget != null && lastWidget.getLeft() == x && lastWidget.getTop() == y
								&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							lastWidget.setBorderColor( color );
							break;
						}

						Widget2 widget;
						applyTheme( widget = new SpacerItem( x, y, widgetWidth, widgetHeight ) );
						lastWidget = widget;
						widget.setBorderColor( color );
						((WidgetGroup) containerVector.lastElement()).addChild( widget );
						break;
					}

					case 2: {
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int firstColor = reader.readInt();
						int secondColor = reader.readInt();
						// One byte of this element is read and not used.
						reader.readByte();

						if ( lastWidget != null && lastWidget.getLeft() == x && lastWidget.getTop() == y
								&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							lastWidget.setGradientColors( firstColor, secondColor );
							break;
						}

						Widget2 widget;
						applyTheme( widget = new SpacerItem( x, y, widgetWidth, widgetHeight ) );
						lastWidget = widget;
						widget.setGradientColors( firstColor, secondColor );
						((WidgetGroup) containerVector.lastElement()).addChild( widget );
						break;
					}

					case 3:
					case 4:
					case 15:
					case 16: {
						// image: 4 and 16 carry a size, 15 and 16 carry the image data itself
						short x = reader.readShort(),
							y = reader.readShort();
						int widgetWidth = 0;
						int widgetHeight = 0;

						boolean resizeImage = elementId == 4 || elementId == 16;
						boolean embeddedImage = elementId == 15 || elementId == 16;
						
						if ( resizeImage ) {
							widgetWidth = reader.readShort();
							widgetHeight = reader.readShort();
						}
						byte[] imageBuffer = null;
						Image image = null;
						String imageLink = null;

						if ( embeddedImage ) {
							// Embedded image data is an int length followed by that many bytes.
							imageBuffer = new byte[reader.readInt()];
							reader.readFully( imageBuffer );
						} else {
							// Linked images are fetched with prefix "IM|" and keep set, so they
							// are stored and reused across pages. imageCache only avoids decoding
							// the same image twice within one page.
							imageLink = new StringBuffer()
								.append( "&i=" )
								.append( reader.readUTF() )
								.toString();

							if ( imageCache.containsKey( imageLink ) ) {
								image = (Image)imageCache.get( imageLink );
							} else if ( (imageBuffer = fetchWithRetry( imageLink, "IM|", true, false, 0, 0 )) == null || imageBuffer.length == 0 ) {
								// An image that cannot be fetched ends the whole page display.
								shutdown();
								return false;
							}
						}

						// Data that fails to decode becomes a 1x1 placeholder. Only linked images
						// that decoded are cached.
						if ( image == null && imageBuffer != null ) {
							try {
								image = Image.createImage( imageBuffer, 0, imageBuffer.length );
								if ( !embeddedImage ) {
									imageCache.put( imageLink, image );
								}
							} catch ( Exception ex ) {
								// empty image as placeholder
								image = Image.createImage( 1, 1 );
							}
						}

						// obtain dimensions
						if ( !resizeImage ) {
							// Without an explicit size, the widget takes the image's own width and
							// height.
							widgetWidth = image.getWidth();
							widgetHeight = image.getHeight();
						}						

						// An image with the last widget's rectangle becomes that widget's tile.
						if ( lastWidget != null && lastWidget.getLeft() == x && lastWidget.getTop() == y
								&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							// use the already existing widget
							lastWidget.setProp( WidgetPainter.tileKey, image );
							break;
						}

						Widget2 widget;
						applyTheme( widget = new SpacerItem( x, y, widgetWidth, widgetHeight ) );
						lastWidget = widget;
						widget.setProp( WidgetPainter.tileKey, image );
						((WidgetGroup) containerVector.lastElement()).addChild( widget );
						break;
					}

					case 5: {
						// text block
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						byte align = reader.readByte();
						String text = reader.readUTF();

						// The alignment byte maps 1 to 0, 2 to 2 and anything else to 1. Flag 4 is
						// always added, so for example align 2 becomes 6.
						int alignment = 1;
						if ( align == 1 ) {
							alignment = 0;
						} else if ( align == 2 ) {
							alignment = 2;
						}

						// textOptions[0] is changed only while the text widget is built: 3 when
						// setting 0 equals 11, 0 otherwise. It is restored afterwards.
						int savedOption = Game.textOptions[ 0 ];
						int option = 0;
						if ( Game.getSetting( 0 ) == 11 ) {
							option = 3;
						}
						Game.textOptions[ 0 ] = option;

						// A text block on the last wrapped text box's rectangle replaces that
						// box's text, alignment and row count instead of adding a widget.
						if ( lastWidget != null && lastWidget instanceof WrappedTextBox && lastWidget.getLeft() == x && lastWidget.getTop() == y
								&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							// no new widget necessary, the last one is fine
							WrappedTextBox textBox = (WrappedTextBox)lastWidget;
							textBox.setText( text.toCharArray(), 0, false, false );
							textBox.setRowCount( textColor );
							textBox.setIntProp( WidgetPainter.alignKey, alignment | 4 );
						} else {
							WrappedTextBox textBox;
							applyTheme( textBox = new WrappedTextBox( text.toCharArray(), alignment | 4 ) );
							lastWidget = textBox;

							textBox.setLeft( x );
							textBox.setTop( y );
							textBox.setSize( widgetWidth, widgetHeight );

							((WidgetGroup) containerVector.lastElement()).addChild( textBox );

							// The int read for this element is passed to setRowCount, after the
							// box is in its container.
							textBox.setRowCount( textColor );
						}

						Game.textOptions[ 0 ] = savedOption;
						break;
					}

					case 6: {
						// link with a text
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						String text = reader.readUTF();

						ChoiceItem item;
						// The link's text child is themed too, then loses its frame and is aligned
						// with value 0.
						applyTheme( item = new ChoiceItem( 0, text.toCharArray(), null, null, -1, -1, 0 ) );
						applyTheme( item.getCenterChild() );
						item.getCenterChild().setProp( WidgetPainter.frameKey, null );
						item.getCenterChild().setIntProp( WidgetPainter.alignKey, 0 );

						item.setLeft( x );
						item.setTop( y );
						item.setSize( widgetWidth, widgetHeight );

						((WidgetGroup) containerVector.lastElement()).addChild( item );
						// Text colors are set after the item is added to its container.
						item.getCenterChild().setIntProp( WidgetPainter.colorKey, textColor );
						item.getCenterChild().setIntProp( WidgetPainter.selectedColorKey, textColor );

						String actionUrl = reader.readUTF();
						// onEvent runs this action string when the item is triggered.
						item.setProp( KEY_ACTION, actionUrl );

						// Cleared so a following background element is never merged into the link.
						lastWidget = null;
						break;
					}

					case 7: {
						// link with a single line text
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						String text = reader.readUTF();
						String actionUrl = reader.readUTF();

						Widget2 textField;
						// Unlike case 6, the text is a TextFieldItem placed as the center child,
						// with a frame removed and both colors set before theming the item.
						applyTheme( textField = new TextFieldItem( text.toCharArray(), 1 ) );
						textField.setIntProp( WidgetPainter.colorKey, textColor );
						textField.setIntProp( WidgetPainter.selectedColorKey, textColor );
						textField.setProp( WidgetPainter.frameKey, null );

						ChoiceItem item;
						( item = new ChoiceItem( 0, text.toCharArray(), null, null, -1, -1, 0 ) ).setCenterChild( textField );
						applyTheme( item );

						item.setLeft( x );
						item.setTop( y );
						item.setSize( widgetWidth, widgetHeight );

						((WidgetGroup) containerVector.lastElement()).addChild( item );

						item.setProp( KEY_ACTION, actionUrl );

						lastWidget = null;
						break;
					}

					case 8: {
						// start or (x == -32768) end of a scroll pane
						short x;
						// The sentinel closes the innermost open container by popping the top of
						// the stack.
						if ( (x = reader.readShort()) == -32768 ) {
							containerVector.removeElement( containerVector.lastElement() );
							break;
						}
						short y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						boolean xInfinite = (reader.readByte() == 1);
						boolean yInfinite = (reader.readByte() == 1);

						StackLayout layout = new StackLayout();
						ScrollPane pane;
						applyTheme( pane = new ScrollPane( layout, xInfinite, yInfinite ) );

						// apply the theme to the scroll bars
						for ( int i = 0; i < pane.childCount(); i++ ) {
							// Scroll bars are themed separately because they are children of the
							// pane, not the pane itself.
							if ( pane.isVerticalScrollBar( pane.getChild( i ) ) || pane.isHorizontalScrollBar( pane.getChild( i ) ) ) {
								applyTheme( pane.getChild( i ) );
							}
						}

						pane.setLeft( x );
						pane.setTop( y );
						pane.setSize( widgetWidth, widgetHeight );
						((WidgetGroup) containerVector.lastElement()).addChild( pane );

						// The pane's inner layout becomes the current container, so the following
						// elements go into the scrollable content.
						containerVector.addElement( layout );
						lastWidget = null;
						break;
					}

					case 9: {
						// button
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						byte kind = reader.readByte();
						String text = reader.readUTF();

						// A button of kind 0 always becomes the default button; any other kind
						// only if none exists yet. With kinds 1, 0, 1 the default is the kind-0
						// button.
						Widget2 button = new KeyedSprite( text.toCharArray(), kind == 0 ? 10 : 11, 0 );
						if ( kind == 0 || defaultButton == null ) {
							defaultButton = button;
						}
						applyTheme( button );
						button.setIntProp( WidgetPainter.alignKey, 0 );
						button.setLeft( x );
						button.setTop( y );
						button.setSize( widgetWidth, widgetHeight );
						((WidgetGroup) containerVector.lastElement()).addChild( button );
						button.setIntProp( WidgetPainter.colorKey, textColor );

						String actionUrl = reader.readUTF();
						button.setProp( KEY_ACTION, actionUrl );

						lastWidget = null;
						break;
					}

					case 10:
					case 11: {
						// checkbox (10) or radio button (11)
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						String text = reader.readUTF();
						String actionUrl = reader.readUTF();

						lastWidget = null;

						// A value ending in "=1" starts the item checked. The value string, such
						// as "news=1", is kept under KEY_VALUE and later toggled and submitted as
						// it stands.
						int checked = 0;
						int type;
						if ( elementId == 10 ) {
							type = 0;
						} else {
							type = 1;
						}
						if ( actionUrl.endsWith( "=1" ) ) {
							checked = 1;
						}

						Widget2 widget;
						( widget = createItem( x, y, widgetWidth, widgetHeight, text.toCharArray(), checked, type ) ).setIntProp( WidgetPainter.colorKey, textColor );
						widget.setIntProp( WidgetPainter.selectedColorKey, textColor );
						widget.setProp( KEY_VALUE, actionUrl );

						((WidgetGroup) containerVector.lastElement()).addChild( widget );
						break;
					}

					case 12: {
						// select with options
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						short optionCount = reader.readShort();
						
						String[] options = new String[ optionCount ];
						for ( int i = 0; i < optionCount; i++ ) {
							options[ i ] = reader.readUTF();
						}
						
						String actionUrl = reader.readUTF();
						
						int selectedIndex = 0;
						try {
							// The selected option is the number after the first '='. For example
							// "color=2" shows options[2]; a value that doesn't parse shows option
							// 0.
							selectedIndex = Integer.parseInt( actionUrl.substring( actionUrl.indexOf( '=' ) + 1 ) );
						} catch ( Exception ex ) { 
						}
						
						Widget2 widget = createItem( x, y, widgetWidth, widgetHeight, options[ selectedIndex ].toCharArray(), 0, 2 );

						// replace a background widget at the same place
						if ( lastWidget != null && lastWidget.getLeft() == x && lastWidget.getTop() == y
							&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							
							// A select placed exactly over the last background widget takes its
							// fill color, and that widget is removed and detached.
							widget.setBackgroundColor( lastWidget.getIntProp( WidgetPainter.fillKey ) );
							
							((WidgetGroup) containerVector.lastElement()).removeChild( lastWidget );
							lastWidget.unlinkFromAncestors();
							lastWidget.detach();
							lastWidget = null;
						}
						
						widget.setIntProp( WidgetPainter.colorKey, textColor );
						widget.setIntProp( WidgetPainter.selectedColorKey, textColor );
						widget.setProp( KEY_VALUE, actionUrl );
						widget.setProp( PageScreen.KEY_OPTIONS, options );
						((WidgetGroup) containerVector.lastElement()).addChild( widget );
						break;
					}
						
					case 13:
					case 17: {
						// text input (13) or masked text input (17)
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						short length = reader.readShort();
						char[] inputText = reader.readUTF().toCharArray();
						String actionUrl = reader.readUTF();
						String inputHint = reader.readUTF();

						// For text inputs the length read from the stream goes in as the status
						// argument. Id 13 gives a plain input, id 17 a masked one.
						Widget2 widget = createItem( x, y, widgetWidth, widgetHeight, inputText, length, elementId == 13 ? 3 : 4 );

						if ( inputHint.length() > 0 ) {
							widget.setProp( KEY_HINT, inputHint );
						}
						// preload the images of the editor
						loadThemeImage( "GETTEXTBOX_TILE_3X3" );
						// The editor's theme images are loaded now, so opening the editor later
						// finds them in imageCache for this page.
						loadThemeImage( "EDITBOX_TILE_3X3" );

						// replace a background widget at the same place
						if ( lastWidget != null && lastWidget.getLeft() == x && lastWidget.getTop() == y
								&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							
							// An input placed over a background widget takes its tile image and
							// fill color before that widget is removed.
							widget.setImage( (Image)lastWidget.getProp( WidgetPainter.tileKey ) );
							widget.setBackgroundColor( lastWidget.getIntProp( WidgetPainter.fillKey ) );
							
							((WidgetGroup) containerVector.lastElement()).removeChild( lastWidget );
							lastWidget.unlinkFromAncestors();
							lastWidget.detach();
							lastWidget = null;
						}

						widget.setIntProp( WidgetPainter.colorKey, textColor );
						widget.setIntProp( WidgetPainter.selectedColorKey, textColor );
						widget.setProp( KEY_VALUE, actionUrl );

						((WidgetGroup) containerVector.lastElement()).addChild( widget );
						break;
					}

					case 14: {
						// stored record or command
						String text;
						// Names without '|' go into the "RE|" space. For example "SCROLLBAR_COLOR"
						// becomes "RE|SCROLLBAR_COLOR", which refreshThemeValues reads.
						if ( (text = reader.readUTF()).indexOf( "|" ) < 0 ) {
							text = new StringBuffer()
								.append( "RE|" )
								.append( text )
								.toString();
						}

						short size;
						// Size 0 deletes the record, and the theme values are read again in case
						// it was one of them.
						if ( (size = reader.readShort()) == 0 ) {
							// the record has to be removed
							removeCached( text );
							refreshThemeValues();
							break;
						}

						byte[] commandBuffer = new byte[ size ];
						reader.readFully( commandBuffer );

						if ( text.startsWith( "CMD|" ) ) {

							// A command's payload is one UTF string; malformed data gives null.
							String commandText = readString( commandBuffer );
							// A redirect with a payload undoes this page's history push and loads
							// the target page right away. The rest of this stream is never read.
							if ( text.equals( "CMD|REDIRECT" ) ) {
								if ( commandText != null ) {
									if( addedToHistory ) { 
										history.removeElementAt( history.size() - 1 );
									}
									runAction( null, commandText );
									return true;
								}
							} else if ( text.equals( "CMD|HANDOVER" ) ) { 
								// Every later fetch in this process goes to the new server URL.
								serverUrl = commandText;
							} else if ( text.equals( "CMD|RELOAD" ) ) {
								// The payload is a delay in seconds, so "30" gives 30000 ms. The
								// timer runs once, and onEvent answers it with a reload. A bad
								// value leaves no timer.
								try {
									// create timer and run it once
									int delay = 1000 * Integer.parseInt( commandText );
									( reloadTimer = new RepeatTimer( instance, delay, 1 ) ).start();
								} catch ( Exception ex ) {
									// neglect invalid or missing timer values
								}
							} else if ( text.equals( "CMD|EXIT" ) ) {
								shutdown();
								return true;
							} else if ( text.equals( "CMD|QUIT" ) ) {
								shutdown();
								Game.quit();
								return true;
							} else if ( text.equals( "CMD|HIDDEN" ) ) {
								// the parameter is sent with the next submit
								hiddenParams.addElement( commandText );
							} else if ( text.equals( "CMD|CLEARCACHE" ) ) {
								// Drops every cached page, in the record store and in memory.
								clearCachePrefix( "PG|" );
							} else if ( text.equals( "CMD|CLEARHIST" ) ) {
								history.removeAllElements();
							} else if ( text.equals( "CMD|DATADIFF" ) ) {
								// The counter commands parse their payload as an int; a
								// non-numeric value throws and ends in the failure handling of
								// this load.
								dataDiff = Integer.parseInt( commandText );
							} else if ( text.equals( "CMD|DATA0" ) ) {
								lastMonthBytes = Integer.parseInt( commandText );
							} else if ( text.equals( "CMD|DATA1" ) ) {
								thisMonthBytes = Integer.parseInt( commandText );
							}
							break;
						}

						// Any other record is stored as it came, and theme values are refreshed
						// since it may be one of them.
						Game.writeRecord( text, commandBuffer );
						refreshThemeValues();
						break;
					}
						
					case 18: {
						// popup menu: id, number of items, then text and action of each item
						String text = String.valueOf( reader.readInt() );
						// The popup id, written as a decimal string, is the key that a "popup&id="
						// action looks up. Item i's text sits at index 2i and its action at 2i+1,
						// so two items need four entries.
						int popupCount = reader.readInt(); 
						String[] options = new String[ popupCount << 1 ];
						for ( int i = 0; i < popupCount; i++ ) {
							options[ i << 1 ] = reader.readUTF();
							options[ (i << 1) + 1 ] = reader.readUTF();
						}
						popupOptions.put( text, options );
						break;
					}

					case 19: {
						// start or (x == -32768) end of a linked container
						short x;
						// Closing a link container themes its children now that all of them exist,
						// then pops it.
						if ( (x = reader.readShort()) == -32768 ) {
							WidgetGroup group = (WidgetGroup) containerVector.lastElement();
							for ( int i = 0; i < group.childCount(); i++ ) {
								applyTheme( group.getChild( i ) );
							}
							containerVector.removeElement( containerVector.lastElement() );
							break;
						}
						short y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						String actionUrl = reader.readUTF();

						Widget2 content;
						( content = new StackLayout() ).setProp( WidgetPainter.frameKey, null );
						ChoiceItem item;
						( item = new ChoiceItem( 0, null, null, null, -1, -1, 0 ) ).setCenterChild( content );
						applyTheme( item );
						item.setLeft( x );
						item.setTop( y );
						item.setSize( widgetWidth, widgetHeight );
						content.setLeft( 0 );
						content.setTop( 0 );
						content.setSize( widgetWidth, widgetHeight );
						((WidgetGroup) containerVector.lastElement()).addChild( item );
						item.setProp( KEY_ACTION, actionUrl );
						containerVector.addElement( content );
						lastWidget = null;
						break;
					}

					case 20: {
						// single line text
						short x = reader.readShort(),
							y = reader.readShort(),
							widgetWidth = reader.readShort(),
							widgetHeight = reader.readShort();
						int textColor = reader.readInt();
						byte align = reader.readByte();
						String text = reader.readUTF();

						int alignment = 1;
						if ( align == 1 ) {
							alignment = 0;
						} else if ( align == 2 ) {
							alignment = 2;
						}

						int savedOption = Game.textOptions[ 0 ];
						int option = 0;
						if ( Game.getSetting( 0 ) == 11 ) {
							option = 3;
						}
						Game.textOptions[ 0 ] = option;

						// Same merge rule as case 5, but for single-line text fields; the int read
						// here goes to setFlags.
						if ( lastWidget != null && lastWidget instanceof TextFieldItem && lastWidget.getLeft() == x && lastWidget.getTop() == y
								&& lastWidget.getWidth2() == widgetWidth && lastWidget.getHeight2() == widgetHeight ) {
							TextFieldItem textField = (TextFieldItem)lastWidget;
							textField.setText( text.toCharArray() );
							textField.setFlags( textColor );
							textField.setIntProp( WidgetPainter.alignKey, alignment | 4 );
						} else {
							TextFieldItem textField;
							applyTheme( textField = new TextFieldItem( text.toCharArray(), alignment | 4 ) );
							lastWidget = textField;

							textField.setLeft( x );
							textField.setTop( y );
							textField.setSize( widgetWidth, widgetHeight );

							((WidgetGroup) containerVector.lastElement()).addChild( textField );

							textField.setFlags( textColor );
						}

						Game.textOptions[ 0 ] = savedOption;
						break;
					}

					default:
						break;
					} 

					// Every tenth element updates the bar from 50 to 100 by the share of
					// compressed bytes consumed. For example 600 of 1000 bytes read gives 50 +
					// 600*50/1000 = 80.
					if ( MessagePopup.isShowing() && ++progress == 10 ) {
						// visualize progress of reading the page
						MessagePopup.setProgress( 50 + (data.length - bais.available() ) * 50 / data.length );
						progress = 0;
					}

					GameResources.ensureBufferCapacity( instance );

				}

				// append a button for closing the page
				if ( instance.childCount() > 0 && !serverCall ) {

					ChoiceItem button;
					applyTheme( button = new ChoiceItem( 0, "x".toCharArray(), null, null, -1, -1, 0 ) );
					applyTheme( button.getCenterChild() );
					button.getCenterChild().setProp( WidgetPainter.frameKey, null );
					button.getCenterChild().setIntProp( WidgetPainter.alignKey, 0 );

					// The button is 24 pixels unless setting 0 lies outside 11 to 20; then it is
					// the setting plus 4. Setting 8 gives a 12-pixel button whose left edge is 20
					// pixels from the screen's right edge.
					int pos = 24;
					if ( Game.getSetting( 0 ) < 11 || Game.getSetting( 0 ) > 20 ) {
						pos = Game.getSetting( 0 ) + 4;
					}

					button.setLeft( Game.screenWidth - 8 - pos );
					button.setTop( 8 );
					button.setSize( pos, pos );
					((WidgetGroup) containerVector.lastElement()).addChild( button );

					button.getCenterChild().setIntProp( WidgetPainter.colorKey, -16777216 );
					button.getCenterChild().setIntProp( WidgetPainter.selectedColorKey, -16777216 );

					// The "exit" action asks before shutting down.
					button.setProp( KEY_ACTION, "exit" );
					exitButton = button;
				}

				MessagePopup.setProgress( 100 );
				
				// A page that produced no widgets is treated as a failure by throwing into the
				// catch below.
				if ( instance.childCount() == 0 ) {
					throw new IllegalArgumentException();
				}
				
				GameResources.ensureBufferCapacity( instance );

			} catch (Exception ex) {

				// The stored copy is dropped so a retry fetches the page again. Declining the
				// retry shuts the display down.
				removeCached( key );
				
				if ( !PromptScreen.showDialog( 71, 50, 56 ) ) {

					aborted = true;
					shutdown();
					return false;
				}
				retry = true;
				keepInHistory = false;

			} finally {

				// The progress popup is hidden after every pass, whether it succeeded or not.
				MessagePopup.setVisible( false );
			}
		}
		
		// Catches an abort that happened inside a nested fetch while building.
		if ( aborted ) {
			shutdown();
			return false;
		}
		
		Widget2 firstFocus;
		// The first focus is the widget picked relative to the close button, or from no reference
		// when there is none.
		Navigator.setFocus( firstFocus = Navigator.pickChildNear( instance, exitButton, false, 1 ) );
		
		// A focused scroll pane is scrolled back until it can no longer move, which leaves it at
		// the top.
		if ( firstFocus instanceof ScrollPane ) {
			// go to the top
			while( ( (ScrollPane)firstFocus ).scrollByDirection( -1 ) ) {
			}
		}
		
		return true;
	}

	/**
	 * decode the string in the UTF format
	 */
	private static String readString( byte[] buffer ) {
		// Decodes a buffer holding one length-prefixed UTF string. Malformed data gives null.
		try {
			DataInputStream stream = new DataInputStream( new ByteArrayInputStream( buffer ) );
			return stream.readUTF();
		} catch ( Exception ex ) {
			return null;
		}
	}
			
	/**
	 * helper method to create a form item
	 * @param status checked state, or the length for text inputs
	 * @param type 0 checkbox, 1 radio button, 2 select, 3 text input, 4 masked text input
	 */
	private static Widget2 createItem( int x, int y, int widgetWidth, int widgetHeight, char[] text, int status, int type ) {
		
		// index selects the icon in GameMenu.images: checkbox 0 or 1, radio 2 or 3, select 4, text
		// inputs 5. Checkboxes and radios show the icon before the text.
		Widget2 result;
		int index = 0;
		boolean iconsAfterText = true;

		switch ( type ) {
		case 0:
			index = status > 0 ? 1 : 0;
			iconsAfterText = false;
			break;
			
		case 1:
			index = status > 0 ? 3 : 2;
			iconsAfterText = false;
			break;
			
		case 2:
			index = 4;
			break;

		case 3:
		case 4: {
			char[] mask = null;
			if ( type == 4 ) {
				// masked text is shown as stars
				mask = text;
				text = new char[ text.length ];
				for ( int i = 0; i < text.length; i++ ) {
					text[ i ] = '*';
				}
			}
			
			// Empty text is replaced by the placeholder Game.getText(0). Submitting and editing
			// compare against it and turn it back into empty text.
			if ( text.length == 0 ) {
				text = Game.getText( 0 );
			}
			
			result = new ImageStrip( textStyle, text, 10, new Image[] {GameMenu.images[ 5 ]}, true, 1, 25, 0 );

			if ( type == 4 ) {
				// keep the real text
				result.setProp( KEY_MASK, mask );
			}

			applyTheme( result );
			// Both flags are set so the navigator can focus the item and it receives pointer
			// input.
			result.takesPointer = true;
			result.takesFocus = true;
			result.setIntProp( KEY_TYPE, type );
			result.setLeft( x );
			result.setTop( y );
			result.setSize( widgetWidth, widgetHeight );
	
			return result;
		}

		default:
			break;
		}	

		applyTheme( result = new ImageStrip( textStyle, text, 10, new Image[] {GameMenu.images[ index ]}, iconsAfterText, 1, 25, 0 ) );
		result.setIntProp( KEY_TYPE, type );

		result.takesPointer = true;
		result.takesFocus = true;

		result.setLeft( x );
		result.setTop( y );
		result.setSize( widgetWidth, widgetHeight );

		return result;
	}

	/**
	 * refresh the theme values with the names set in the <code>themeTable</code>
	 */
	private static void refreshThemeValues() {

		// The table is read in rows of five: name, widget type node, property node, value kind,
		// loaded value.
		for ( int i = 0; i < themeTable.length; i += 5 ) {

			String name = (String)themeTable[ i ];
			// The kind is compared by reference against the same string literals used to build
			// themeTable.
			if ( themeTable[ i + 3 ] == "int" ) {

				// colors are stored as hexadecimal strings
				String theme = getCachedString( "RE|" + name );
				if ( theme != null ) {
					try {
						// Colors are stored as hex strings and parsed as a long, so values with
						// the top bit set still fit once cast. For example "FF336699" becomes
						// -13408615. It is wrapped in a one-element int array, and a bad string
						// keeps the previous value.
						int color = (int)Long.parseLong( theme, 0x10 );
						themeTable[ i + 4 ] = new int[] { color };
					} catch ( Exception ex ) {
					}
				}

			} else if ( themeTable[ i + 3 ] == "img" ) {
				themeTable[ i + 4 ] = loadThemeImage( name );
			}
		}
	}

	private static Image loadThemeImage( String name ) {

		Image result = null;

		// The record value names the image to fetch; no record means no image.
		String theme = getCachedString( "RE|" + name );
		if ( theme != null ) {
			
			byte[] buffer;
			try {
				// Images are cached by the record value for the rest of the page.
				if ( imageCache.containsKey( theme ) ) {
					return (Image)imageCache.get( theme );
				}
				// The image is fetched with an empty prefix and keep set, so it is also stored
				// under the key "&i=" plus the name.
				buffer = fetchWithRetry( "&i=" + theme, "", true, false, 0, 0 );

				if ( buffer == null || buffer.length == 0 ) {
					return null;
				}
				result = Image.createImage( buffer, 0, buffer.length );
				imageCache.put( theme, result );
				return result;
			} catch ( Exception ex ) {
				// Any failure while fetching or decoding returns null, since result is still
				// unset.
				return result;
			}
		}
		return result;
	}

	/**
	 * applies the loaded theme values to a widget of a matching type
	 */
	public static void applyTheme( Widget2 widget ) {
		// Each loaded value is applied when the widget's store node descends from the row's type
		// node. Later rows overwrite earlier ones for the same property.
		TreeNode theme = widget.store;
		for ( int i = 0; i < themeTable.length; i += 5 ) {
			
			if ( theme.isDescendantOf( (TreeNode)themeTable[ i + 1 ] ) && themeTable[ i + 4 ] != null ) {
				widget.setProp( (TreeNode)themeTable[ i + 2 ], themeTable[ i + 4 ] );
			}
		}
	}

	/**
	 * loads the home page and shows it
	 */
	public static void start( String homeURL, boolean saveHistory ) {
		// The constructor sets instance and homeUrl, which the traffic and page loading below
		// depend on.
		new PageScreen( homeURL );
		
		// read in data usage metrics
		loadTrafficStats();
		
		// If the home page cannot be shown, the display is shut down and never made visible.
		if( !loadPage( homeUrl, true ) ) {
			shutdown();
			return;
		}
		
		// The saveHistory flag only chooses between showing the screen modally and showing it
		// through the navigator.
		if ( saveHistory ) { 
			instance.showModal();
		} else { 
			Navigator.showScreen( instance, true );
		}
	}
	
	/**
	 * releases all resources of the page display
	 */
	public static void shutdown() {
				
		// The progress left is split into three steps. For example starting at 40, the step is 20
		// and the bar goes 60, 80, 100.
		MessagePopup.setVisible( true );
		int progress = MessagePopup.getProgress(), progressStep = ( 100 - progress ) / 3;

		// Traffic figures are saved before anything is released.
		saveTrafficStats();

		MessagePopup.setProgress( progress += progressStep );
		
		hiddenParams.removeAllElements();
		stopReloadTimer();
		removeHighlight();
		defaultButton = null;
		imageCache.clear();
		popupOptions.clear();
		history.removeAllElements();
		Game.clearPageResources();
		
		MessagePopup.setProgress( progress += progressStep );
		
		// clear the loaded theme values
		for ( int i = 0; i < themeTable.length; i += 5 ) {			
			themeTable[ i + 4 ] = null;
		}
		
		// The widget tree is torn down only when an instance still exists, so a second shutdown
		// skips this block.
		if ( instance != null ) {
			destroyTree( PageScreen.instance );
			PageScreen.instance.unlinkFromAncestors();
			PageScreen.instance.detach();
			PageScreen.instance = null;
		}
		
		MessagePopup.setProgress( 100 );
		MessagePopup.setVisible( false );
	}	
	
	//------------------------------------------------------------------
	// Widget listener callbacks
	//------------------------------------------------------------------
	
	/**
	 * callback for widget events: focus changes, triggered items and the reload timer
	 */
	public final void onEvent( Object source, int type, int eventId ) {
		
		switch( type ) {
		
		case 1:
			
			// Event type 1 with a running highlight puts the saved color back and stops the
			// animation.
			if( source instanceof Widget2 && menu != null ) {
				// restore the color of the previously focused item
				menu.owner.setIntProp( menu.property, savedColor );
				removeHighlight();
				return;
			}
			break;
			
		case 2:
			
			if( source instanceof Widget2 ) {
	
				// Before a new highlight starts, the previously highlighted widget gets its
				// original color back.
				if ( menu != null ) {
					// restore the color of the previously focused item
					menu.owner.setIntProp( menu.property, savedColor );
				}
				
				removeHighlight();	

				Widget2 highlighted = (Widget2)source;
				TreeNode affectedProperty = WidgetPainter.focusedColorKey;
				// By default the widget's focused color is animated, and its current value is
				// remembered in savedColor.
				int value = savedColor = highlighted.getIntProp( affectedProperty );

				// for a link container use its first text widget instead
				ChoiceItem linkItem;
				// For a link container, the first text widget inside it is animated instead,
				// through its normal color property.
				if ( source instanceof ChoiceItem && (linkItem = (ChoiceItem)source ).centerChild instanceof StackLayout ) {
					
					WidgetGroup c = (WidgetGroup)linkItem.centerChild;
					
					for ( int i = 0; i < c.childCount(); i++ ) {
						
						Widget2 any = c.getChild( i );
						if ( any instanceof TextFieldItem || any instanceof WrappedTextBox ) {
							
							highlighted = any;
							value = any.getIntProp( affectedProperty );
							affectedProperty = WidgetPainter.colorKey;
							savedColor = highlighted.getIntProp( affectedProperty );
							break;
						}
					}
				}

				// highlight the focused item by changing its color
				( menu = new GradientBar( 
					highlighted, null, affectedProperty, value, value ^ 0x808080, 0, 1000, true, true ) ).start();
				
				// The focused widget's action is kept as pendingLink for the "select" action,
				// which can leave null there. "select" itself is never stored, so select cannot
				// call itself.
				String link = (String)( (Widget2) source ).getProp( KEY_ACTION );
				if ( ! "select".equals( link ) ) {
					pendingLink = link;
				}
				return;
			}

			break;

		case 3:
		case 4:

			if( source instanceof Widget2 ) {
	
				String script;
				
				// A triggered widget first runs its action, if it has one.
				if ( (script = (String) ((Widget2)source).getProp( KEY_ACTION )) != null ) {
					runAction( (Widget2)source, script );
				}
				
				String parameter;
				if ( (parameter = (String) ((Widget2)source).getProp( KEY_VALUE )) != null ) {

					Widget2 focus = (Widget2)source;
					int itemType;
					switch ( itemType = focus.getIntProp( KEY_TYPE ) ) {
					
						case 0: {
							// checkbox: toggle the value
							int imageIndex;
							// A checkbox toggles the last character of its value. For example
							// "news=1" becomes "news=0" with icon 0, and "news=0" becomes "news=1"
							// with icon 1.
							if ( parameter.endsWith( "=1" ) ) {
								script = new StringBuffer().append( parameter.substring( 0, parameter.length() - 2 ) ).append( "=0" ).toString();
								imageIndex = 0;
							} else {
								script = new StringBuffer().append( parameter.substring( 0, parameter.length() - 2 ) ).append( "=1" ).toString();
								imageIndex = 1;
							}

							focus.setProp( KEY_VALUE, script );
							((ImageStrip)focus).setImage( 0, GameMenu.images[ imageIndex ] );
							return;
						}

						// The group prefix runs to the first '=', inclusive. Every widget whose
						// value starts with it is collected from the whole page. The focused one
						// gets "=1" and icon 3, and any other checked one gets "=0" and icon 2.
						case 1: {
							// radio button: select this one and deselect the others of the group
							String groupPrefix = parameter.substring( 0, parameter.indexOf( "=" ) + 1 );
							
							Vector collectorVector = new Vector();
							collectItems( instance, groupPrefix, collectorVector );
							for ( int i = 0; i < collectorVector.size(); i++ ) {
		
								Widget2 item = (Widget2)collectorVector.elementAt( i );
								int imageIndex = 2;
								String itemValue = (String)item.getProp( KEY_VALUE );

								if ( item != focus && itemValue.endsWith( "=1" ) ) {
									itemValue = new StringBuffer().append( itemValue.substring( 0, itemValue.length() - 2 ) ).append( "=0" ).toString();
									imageIndex = 2;
								} else if ( item == focus ) {
									itemValue = new StringBuffer().append( itemValue.substring( 0, itemValue.length() - 2 ) ).append( "=1" ).toString();
									imageIndex = 3;
								}

								item.setProp( KEY_VALUE, itemValue );
								((ImageStrip)item).setImage( 0, GameMenu.images[ imageIndex ] );
							}
							return;
						}

						// A select steps to the next option and wraps around. With three options
						// and "color=2", the value becomes "color=0" and the first option's text
						// is shown.
						case 2: {
							// select: switch to the next option
							String[] options = (String[])focus.getProp( PageScreen.KEY_OPTIONS );
							int selected = 0;
							try {
								selected = Integer.parseInt( parameter.substring( parameter.indexOf( '=' ) + 1 ) );
							} catch ( Exception ex ) {
							}
							int next = ( selected + 1 ) % options.length;
							script = new StringBuffer().append( parameter.substring( 0, parameter.indexOf( '=' ) + 1 ) ).append( next ).toString();
							focus.setProp( KEY_VALUE, script );
							((ImageStrip)focus).setText( options[ next ].toCharArray() );
							return;
						}

						case 3:
						case 4: {
							// text input: open the editor
							char[] captionText = null;
							// The caption is the text property of the widget just before the input
							// in its parent.
							char[] textToEdt;

							// the caption is the text of the preceding widget
							for ( int i = focus.parent.childCount() - 1; i > 0; i-- ) {
								if ( focus.parent.getChild( i ) == focus ) {
									captionText = (char[])focus.parent.getChild( i - 1 ).getProp( WidgetPainter.textKey );
									break;
								}
							}

							// A plain input edits its visible text, with the placeholder turned
							// into empty text. A masked input edits the real text kept under
							// KEY_MASK.
							if ( itemType == 3 ) {
								textToEdt = ((TextFieldItem)focus).getChars();
								if ( new String( textToEdt ).equals( new String( Game.getText( 0 ) ) ) ) {
									textToEdt = new char[0];
								}
							} else {
								textToEdt = (char[])focus.getProp( KEY_MASK );
							}

							Image backgroundFocus = loadThemeImage( "GETTEXTBOX_TILE_3X3" );
							Image backgroundPlain = loadThemeImage( "EDITBOX_TILE_3X3" );			

							focus.getIntProp( WidgetPainter.fillKey );
							
							CharPickerScreen edt;
							( edt = new CharPickerScreen( captionText, 
									textToEdt, 
									backgroundFocus, 
									backgroundPlain, 
									-1, itemType == 4, (String) focus.getProp( KEY_HINT ) ) ).setLeft( 0 );
							// The editor starts a third of the screen high and grows if its text
							// view is shorter than the minimum. For a 320-pixel screen, a view of
							// 40 pixels and a minimum of 60, it becomes 106 + 20 = 126 pixels,
							// never more than the screen. It is anchored to the bottom.
							edt.setSize( Game.screenWidth, Game.screenHeight / 3 );

							// make the editor high enough for its text box
							int textHeight = edt.view.getHeight2();
							int minHeight = ( backgroundFocus == null ? 0 : backgroundFocus.getHeight() << 1 ) / 3 + 2 * Game.getSetting( 0 );
							if ( textHeight < minHeight ) {
								edt.setSize( Game.screenWidth, Game.min( Game.screenHeight / 3 + minHeight - textHeight, Game.screenHeight ) );
							}
							edt.setTop( Game.screenHeight - edt.getHeight2() );
							
							edt.showModal();

							// After showModal returns, the edited text is read from
							// CharPickerScreen.selectedText. A plain input shows it as it is.
							if ( itemType == 3 ) {
								((TextFieldItem)focus).setText( CharPickerScreen.selectedText );
								return;
							}
		
							// A masked input stores the new real text and shows one star per
							// character.
							focus.setProp( KEY_MASK, CharPickerScreen.selectedText );
							char[] maskedText = new char[ CharPickerScreen.selectedText.length ];
							for ( int i = 0; i < maskedText.length; i++ ) {
								maskedText[ i ] = '*';
							}
							( (TextFieldItem)focus ).setText( maskedText );
							break;
						}

						default:
							break;
					}
				}
				return;
			}
			break;

		case 7:

			// Only the page's own reload timer triggers a reload.
			if( source == reloadTimer ) {
				runAction( null, "reload" );
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * update the query part of an URL with a parameter=value couple 
	 * - if the param name already exists, substitute the old value
	 */
	private static String setQueryParam( String query, String keyValuePair ) {
		
		int pos;
		// Prefixing '&' lets the first parameter match too, and the index found is the parameter's
		// start in the original query. "a=1&b=2" with "b=5" removes "b=2" and gives "a=1&b=5".
		// With "a=9" the result is "b=2&a=9". A plain page name such as "home" with "x=1" gives
		// "home&x=1".
		if ( ( pos = ( "&" + query ).indexOf( "&" + keyValuePair.substring( 0, keyValuePair.indexOf('=') + 1 ) ) ) >= 0 ) {
			
			// remove the old parameter from the query
			int end;
			if( ( end = query.indexOf('&', pos) ) < 0 ) {
				query = query.substring( 0, pos );
			} else {
				query = new StringBuffer()
					.append( query.substring( 0, pos ) )
					.append( query.substring( end + 1 ) )
					.toString();
			}
		}
		
		// append the new element
		if( query.endsWith( "&" ) ) {
			query = new StringBuffer().append(query).append(keyValuePair).toString();
		} else {
			query = new StringBuffer().append(query).append("&").append(keyValuePair).toString();
		}
		
		return query;
	}

	/**
	 * parses the given query part and returns a hashtable mapping each parameter to its value
	 * - the fourth parameter takes the rest of the query
	 */
	private static Hashtable parseQuery( String query, int errorCode ) {
		
		// The query is split at '&' and each part at its first '='. A part without '=' maps to an
		// empty string.
		Hashtable table = new Hashtable();
		int find, pos, index = 0;

		while ( query.length() > 0 ) {
			
			// look for the first [&] character
			if ( ( find = query.indexOf( '&' ) ) <= 0 ) {
				// No '&', or one at the very start, makes the whole remainder one part.
				find = query.length();
			}
			index++;
			
			String attachment = query.substring( 0, find );

			// The fourth part takes the rest of the query unsplit. For
			// "sms&code=A&number=1&page=p&x=2", "page" maps to "p&x=2", so the target page keeps
			// its own parameters.
			if( index == 4 ) {
				attachment = query;
				query = "";
			} else if( query.length() > find ) {
				query = query.substring( find + 1 );
			} else {
				query = "";
			}
			 
			// split at the '=' character
			if( (pos = attachment.indexOf( '=' )) <= 0 ) {
				table.put( attachment, "" );
				continue;
			}
			table.put( attachment.substring( 0, pos ), attachment.substring( pos + 1 ) );
		}

		return table;
	}

	/**
	 * run the action which corresponds to the given selected item
	 */
	public static void runAction( Widget2 selectedItem, String action ) {

		// The text after "browse&" is the page to load, pushed onto the history.
		if( action.startsWith( "browse&" ) ) {
			
			loadPage( action.substring( 7 ), true );
			return;
		}

		if( action.startsWith( "redirect&" ) ) {
			
			// A redirect drops the current page from the history, so the target takes its place.
			if( history.size() > 0 ) {
				history.removeElementAt( history.size() - 1 );
			}
			loadPage( action.substring( 9 ), true );
			return;
		}

		if( action.startsWith( "submit" ) ) {
			
			// The text after "submit", without a leading '&', is the base query. An empty one
			// resubmits the current page.
			String query = action.substring( 6 );

			if( query.startsWith( "&" ) ) {
				query = query.substring( 1 );
			}
			
			// in case of an empty query, use the currentPage instead
			if( query.equals( "" ) ) {
				query = currentPage;
			}
			
			// first add the hidden parameters to the url
			for( int i = 0; i < hiddenParams.size(); i++ ) {
				// Hidden parameters from CMD|HIDDEN are merged first and used only once.
				query = setQueryParam( query, (String)hiddenParams.elementAt( i ) );	
			}
			hiddenParams.removeAllElements();
			
			// add the values of all form items
			Vector collectorVector = new Vector();
			// Every widget with a value is collected, since the empty prefix matches all of them,
			// in tree order.
			collectItems( instance, "", collectorVector );
			for( int i = 0; i < collectorVector.size(); i++ ) {
				
				Widget2 menuItem = (Widget2)collectorVector.elementAt( i );
				int collect = menuItem.getIntProp( KEY_TYPE );
				String value = (String)menuItem.getProp( KEY_VALUE );
				
				switch( collect ) {
				// Checkboxes and selects send their value as it stands, such as "news=0" or
				// "color=2".
				case 0:
				case 2:
					query = setQueryParam( query, value );
					break;
				case 1:
					// Only checked radio buttons are sent, without the "=1" suffix. For example
					// "size=small=1" sends "size=small".
					if( value.endsWith( "=1" ) ) {
						query = setQueryParam( query, value.substring( 0, value.length() - 2 ) );
					}
					break;
				// For a text input, the value is the parameter name, and the text is URL-encoded;
				// the placeholder is sent as empty.
				case 3: {
					char[] translatedInputText = ((TextFieldItem)menuItem).getChars();
					
					if ( new String( translatedInputText ).equals( new String( Game.getText( 0 ) ) ) ) {
						translatedInputText = new char[0];
					}
					
					query = setQueryParam( query, new StringBuffer().append( value ).append( "=" ).append( urlEncode( translatedInputText, false ) ).toString() );
					break;
				}
				case 4: {
					char[] translatedInputText = (char[])menuItem.getProp( KEY_MASK );
					
					if ( new String( translatedInputText ).equals( new String( Game.getText( 0 ) ) ) ) {
						translatedInputText = new char[0];
					}

					// masked values are sent scrambled
					int[] mask = new int[] { 0x01, 0x07, 0x05, 0x03 };
					
					// Each character is XORed with the mask entry at index j & 3, so the fifth
					// character reuses the first entry. The result is URL-encoded like plain text.
					char[] buffer = new char[ translatedInputText.length ];
					for ( int j = 0; j < translatedInputText.length; j++ ) {
						buffer[ j ] = (char) (translatedInputText[ j ] ^ mask[ j & 0x03 ]); 
					}

					query = setQueryParam( query, new StringBuffer().append( value ).append( "=" ).append( urlEncode( buffer, false ) ).toString() );
					break;
				}
				default:
					break;
				}
			}
			
			// the submitted page replaces the current one in the history
			if( history.size() > 0 && history.lastElement().equals( currentPage ) ) {
				// The submitted result replaces the current page in the history instead of
				// stacking on it.
				history.removeElementAt( history.size() - 1 );
			}

			loadPage( query, true );
			return;
		}

		if( action.startsWith( "sms&" ) ) {
			
			Game.notifyChange( 13 );
			
			// Code, number and target page come from the parsed action. The target page is loaded
			// with "&sms=1" or "&sms=0", depending on what sendSms returned.
			Hashtable params = parseQuery( action, 4 );			
			String query = (String)params.get( "code" ), SMSNumber = (String)params.get( "number" );
			String baseUrl = (String)params.get( "page" );

			loadPage( new StringBuffer().append(baseUrl).append( "&sms=" ).append( Game.sendSms( SMSNumber, query ) ? "1" : "0" ).toString(), true );
			return;
		}

		if( action.startsWith( "wap&" ) ) {
			
			if( !( Game.wapUrl = action.substring( 4 ) ).startsWith( "http" ) ) {
				Game.wapUrl = new StringBuffer().append( "http://" ).append( Game.wapUrl ).toString();
			}
			Game.openWap = true;
			Game.launchWap();
			return;
		}

		if( action.startsWith( "download&" ) ) {
			
			crosswordData = null;
			crosswordInfo = null;
			skinData = null;
			skinName = "";
			
			// The crossword name comes from a record stored by an earlier page.
			crosswordName = Game.readString( "RE|CROSSWORD_NAME" );
			MessagePopup.showMessage( 2 );
			MessagePopup.setVisible( true );

			// Data is fetched only when no "CW|" record and no record named exactly like the
			// crossword exists.
			if ( !Game.recordExists( "CW|" + crosswordName ) && !Game.recordIndex.containsKey( crosswordName ) ) {

				// Any failure while reading the header or fetching the skin is ignored, and the
				// step below still runs.
				try {

					// download crossword
					if ( ( crosswordData = fetchWithRetry( new StringBuffer()
							.append( "&p=" )
							.append( action ).toString(), 
							"CW|", false, true, 0, 40 ) ) == null
							|| crosswordData.length == 0 || !Game.isValidCrossword( crosswordData ) ) {
	
						new MessagePanel( 5, true ).showModal();
						crosswordData = null;
						shutdown();
						return;
					}
						
					// The header is a UTF string, an int and a byte, which are skipped, followed
					// by the skin name.
					DataInputStream dis = new DataInputStream( new ByteArrayInputStream( crosswordData ) );
					dis.readUTF();
					dis.readInt();
					dis.readByte();
					// name of the skin
					skinName = dis.readUTF();
					dis.close();

					if ( skinName.length() > 0 ) {

						// A skin not yet loaded is fetched with the cell sizes joined by commas,
						// for example "12,16". A skin already present only gets one more
						// reference.
						if ( !Game.skins.containsKey( skinName ) ) {
							// load the skin
							StringBuffer sizes = new StringBuffer();
							for ( int i = 0; i < Game.cellSizes.length; i++ ) {
								sizes.append( new StringBuffer().append( Game.cellSizes[ i ] ).append( "," ).toString() );
							}
							sizes.setLength( sizes.length() - 1 );
							skinData = fetchWithRetry( new StringBuffer()
									.append( "&p=skin&name=" )
									.append( skinName )
									.append( "&sizes=" )
									.append( sizes.toString() ).toString(), 
									"", false, true, 40, 60 );
						} else {
							// mark skin as used by this crossword 
							Game.changeThemeRefs( skinName, 1 );
						}
					}
				} catch (Exception ex) {
				}
			}

			// The crossword info is fetched in every case, then the display closes and the name is
			// published in Game.downloadedName.
			crosswordInfo = downloadCrossword( crosswordName, true );
			shutdown();
			Game.downloadedName = crosswordName;
			return;
		}

		if( action.equals( "select" ) ) {
			// "select" runs the action of the last focused widget, with the current focus as the
			// source.
			if ( pendingLink != null ) {
				runAction( Navigator.focusedWidget, pendingLink );
				return;
			}
		} else if ( action.equals( "exit" ) ) {

			// Exit and quit ask first; a "no" leaves the page open.
			if ( PromptScreen.showPrompt( 1 ) ) {
				shutdown();
				return;
			}	
		} else if ( action.equals( "quit" ) ) {

			if ( PromptScreen.showPrompt( 84 ) ) {
				shutdown();
				Game.quit();
				return;
			}	
			
		} else if ( action.equals( "reload" ) ) {

			// clear current version
			removeCached( new StringBuffer()
						.append("PG|")
						.append(currentPage)
						.append("&c=").append(Game.screenWidth).append("x").append(Game.screenHeight)
						.append("&f=").append(Game.getSetting( 0 ))
						.toString() );
			
			// The cached copy is removed under the same key format loadPage uses, so the page is
			// fetched again. It is not pushed onto the history again.
			loadPage( currentPage, false );
			return;
			
		} else if ( action.equals( "back" ) ) {
			
			String leftPage = currentPage;

			// The history's last entry is the current page. It is popped, and the display closes
			// when nothing is left before it.
			if( history.size() == 0 ) {
				shutdown();
				return;
			}
				
			history.removeElementAt( history.size() - 1 );

			if( history.size() == 0 ) {
				shutdown();
				return;
			}
				
			// For example, with history [home, news] while on news, back loads home and focuses
			// its link "browse&news".
			loadPage( (String)history.lastElement(), false );

			// focus the link to the page we came from
			Widget2 resetFocus;
			if ( leftPage.length() > 0 && (resetFocus = 
					findItem( instance, "browse&" + leftPage )) != null ) {
				Navigator.setFocus( resetFocus );
			}
			return;

		} else if ( action.startsWith( "popup&id=" ) ) {
			
			// The popup entries come from element 18 of this page, and the colors come from the
			// item that triggered it. That item is dereferenced here.
			String id = action.substring( "popup&id=".length() );
			String[] popupMenu = (String[])popupOptions.get( id );
			
			MenuScreen menu = new MenuScreen( popupMenu, loadThemeImage( "GETTEXTBOX_TILE_3X3" ), 
					loadThemeImage( "BACKGROUND_TILE_3X3_FOCUSED" ), loadThemeImage( "EDITBOX_TILE_3X3" ), selectedItem.getIntProp( WidgetPainter.colorKey ), selectedItem.getIntProp( WidgetPainter.focusedColorKey ) ); 
			
			// fetching the theme images above shows the progress popup: take it down
			MessagePopup.setVisible( false );
			menu.showModal();
		}
	}

	
	/**
	 * reloads the current page and restores the focus
	 */
	public static void restore() {

		pendingNavigate = false;
		
		// The focused widget's action is remembered, so after the reload the widget with the same
		// action can be focused again.
		String focusedElement = "";

		if ( Navigator.focusedWidget != null ) {
			focusedElement = (String)Navigator.focusedWidget.getProp( KEY_ACTION );
		}	
		
		// The last history page is reloaded, or the home page when the history is empty. Neither
		// is pushed again.
		if ( history.size() > 0 ) {
			loadPage( (String)history.lastElement(), false );
		} else {
			loadPage( homeUrl, false );
		}

		if ( focusedElement != null && focusedElement.length() > 0 ) {
			// set focus to the previously focused item
			Navigator.setFocus( findItem( instance, focusedElement ) );
		}
	}

	/**
	 * returns the screen width
	 */
	public final int computeWidth( int unused ) {
		return Game.screenWidth;
	}
	   
	/**
	 * returns the screen height
	 */
	public final int computeHeight( int unused ) {
		return Game.screenHeight;
	}

	/**
	 * key handling: key 9 activates the button of the page, up and down move the focus
	 * when the normal handling didn't
	 */
	public final boolean handleKeyEvent( int keycode, int repeatCount, int Option ) {

		// With bit 0 of Option set, the event is left unhandled.
		if( ( Option & 1 ) != 0 ) {
			return false;
		}
		
		// The focus is remembered before normal handling, so a move made by that handling can be
		// detected.
		Widget2 us = this.focusChild;
		
		boolean handled = super.handleKeyEvent( keycode, repeatCount, Option );
		
		// repeatCount 9 sends event type 4 to the default button, which onEvent treats as a
		// trigger.
		if ( repeatCount == 9 && defaultButton != null ) {
			Navigator.enqueueEvent( defaultButton, null, 4, 4 );
			return true;
		}

		// Values 1 and 3 move the focus one step back or forward, but only when normal handling
		// left the focus where it was.
		if ( repeatCount != 1 && repeatCount != 3 || us != this.focusChild ) {
			return handled;
		}

		Navigator.setFocus( Navigator.pickChildNear( this, null, false, repeatCount == 1 ? -1 : 1 ) );
		return true;
	}

	/**
	 * finds the widget with the given action in the tree
	 */
	private static Widget2 findItem( WidgetGroup searchedGroup, String key ) {
		// Depth-first search in child order. A child is checked before its descendants, and the
		// first match wins.
		if ( searchedGroup != null ) {
			for ( int i = 0; i < searchedGroup.childCount(); i++ ) {
				Widget2 groupChild = searchedGroup.getChild( i ); 
				if ( key.equals( groupChild.getProp( KEY_ACTION ) ) ) {
					return groupChild;
				}
				Widget2 found;
				if ( groupChild instanceof WidgetGroup && (found = findItem( (WidgetGroup)groupChild, key )) != null ) {
					return found;
				}
			}
		}		
		return null;
	}

	/**
	 * collects all widgets whose value starts with the given key
	 */
	private static void collectItems( WidgetGroup searchedGroup, String key, Vector collectorVector ) {
		
		// Depth-first collection of every widget whose value starts with the key. An empty key
		// collects every widget that has a value.
		for ( int i = 0; i < searchedGroup.childCount(); i++ ) {

			Widget2 groupChild;
			String childValue;
			
			if ( ( childValue = (String)( groupChild = searchedGroup.getChild( i ) ).getProp( KEY_VALUE ) ) != null
					&& childValue.startsWith( key ) ) {
				collectorVector.addElement( groupChild );
			}

			if ( groupChild instanceof WidgetGroup ) {
				collectItems( (WidgetGroup) groupChild, key, collectorVector );
			}
		}
	}

	/**
	 * encode the given characters for an URL: each character other than
	 * letters and digits is replaced by '%' followed by the hexadecimal value of its UTF bytes
	 */
	private static String urlEncode( char[] input, boolean keepEscapes ) {

		StringBuffer output = new StringBuffer( input.length );
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );
		
		char current;
		for ( int i = 0; i < input.length; i++ ) {

			// ASCII digits and letters pass through unchanged.
			if ( ( current = input[ i ] ) >= 0x30 
					&& current <= 0x39 
				||   current >= 0x41 
					&& current <= 0x5a 
				||   current >= 0x61 
					&& current <= 0x7a) {
				output.append( current );
				
			} else if ( keepEscapes 
					&& ( current == '%' 
						|| current == '+') ) {
	
				output.append( current ); 
				
			} else if ( current == ' ' ) {
				
				output.append( '+' );
				
			} else {

				// writeUTF emits a two-byte length followed by the character's modified UTF-8
				// bytes. Only those bytes become uppercase two-digit escapes: '-' gives "%2D" and
				// U+00E9 gives "%C3%A9".
				baos.reset();
				try {
					dos.writeUTF( String.valueOf( current ) );
					byte[] bytes = baos.toByteArray();
					// skip the two length bytes
					for ( int l = 2; l < baos.size(); l++ ) {

						output.append( "%" );
						String value;
						if ( (value = Integer.toHexString( bytes[ l ] & 0xff ).toUpperCase()).length() == 1 ) {
							output.append( '0' );
						}
						output.append( value );
					}
					
				} catch ( Exception ex ) {
				}
			}
		}

		return output.toString();
	}

	/**
	 * uploads the pending crossword data to the server
	 * @return true if all data was uploaded
	 */
	public static boolean uploadPending( int progress, int progressEnd ) {
		
		try {

			// Nothing is uploaded without a stored user id.
			if ( Game.recordExists( "RE|UID" ) ) {

				MessagePopup.showMessage( 4 );
				
				// The remaining progress is shared equally. For example progress 40 with three
				// uploads gives steps of 20.
				int step = ( 100 - progress ) / Game.max( Game.pendingUploads.size(), 1 );

				while ( Game.pendingUploads.size() > 0 ) {

					String uploadName = (String)Game.pendingUploads.elementAt( 0 );
					byte[] record;
					// A "CD|" record is a 24-byte header, a short-prefixed caption and
					// short-prefixed data. The header goes out as 48 hex digits.
					if ( ( record = Game.readRecord( "CD|" + uploadName ) ) != null ) {
						
						DataInputStream istrm = new DataInputStream( new ByteArrayInputStream( record ) );
						String hexData = null, caption = null, data = null;
						byte[] header = new byte[ 24 ];
						byte[] buffer = null;

						try {
							StringBuffer tmp = new StringBuffer();
							int pos;
							for ( pos = 0; pos < 16; pos++ ) {
								byte value;
								int i = ( value = istrm.readByte() ) & 0xff;
								header[ pos ] = value;
								tmp.append( Integer.toHexString( i >> 4 ) );
								tmp.append( Integer.toHexString( i & 0x0f ) );
							}

							// For a crossword still in the list, the stored int at bytes 16 to 19
							// is skipped, and the current state is written in its place,
							// big-endian, with shifts of 24, 16, 8 and 0.
							if ( Game.crosswordNames.indexOf( uploadName ) >= 0 ) {
								istrm.readInt();
								int state = Game.getCrosswordState( Game.crosswordNames.indexOf( uploadName ) );
								for ( ; pos < 20; pos++ ) {
									byte value;
									int i = ( value = (byte)( state >> 8 * ( 3 - pos + 16 ) ) ) & 0xff;
									header[ pos ] = value;
									tmp.append( Integer.toHexString( i >> 4 ) );
									tmp.append( Integer.toHexString( i & 0x0f ) );
								}
							}
							for ( ; pos < 24; pos++ ) {
								byte value;
								int i = ( value = istrm.readByte() ) & 0xff;
								header[ pos ] = value;
								tmp.append( Integer.toHexString( i >> 4 ) );
								tmp.append( Integer.toHexString( i & 0x0f ) );
							}
							hexData = tmp.toString();

							short length;
							buffer = new byte[ length = istrm.readShort() ];
							istrm.read( buffer );
							// An empty caption is not decoded.
							caption = length == 0 ? "" : Game.decodeText( buffer );
							
							buffer = new byte[ istrm.readShort() ];
							istrm.read( buffer );
							data = Game.decodeText( buffer );

							istrm.close(); 
						} catch ( Exception ex ) {
						}

						byte[] response = fetchWithRetry( new StringBuffer()
								.append( "&p=upload&n=" ).append( urlEncode( uploadName.toCharArray(), true ) )
								.append( "&d=" ).append( hexData )
								.append( "&r=" ).append( urlEncode( caption.toCharArray(), true ) )
								.append( "&l=" ).append( urlEncode( data.toCharArray(), true ) ).toString(),
								"", false, true, progress, progress + step );
						progress += step;

						// Exactly two reply bytes mean the upload succeeded. Any other reply
						// returns false and leaves the entry queued.
						if ( response != null && response.length == 2 ) {

							Game.pendingUploads.removeElementAt( 0 );
							// The record of a crossword no longer in the list is deleted once
							// uploaded.
							if ( !Game.crosswordNames.contains( uploadName ) ) {
								Game.deleteRecord( "CD|" + uploadName );
								continue;
							}

							// After a caption has been uploaded, the record is rewritten with an
							// empty caption, keeping the header and the data bytes, and the
							// current rating comment is cleared when it belongs to this crossword.
							if ( caption.length() > 0 ) {
								// store the record again without the caption
								ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream( rewritten );
								try {
									dos.write( header );
									dos.writeShort( 0 );
									if ( uploadName.equals( Game.currentName ) ) {
										Game.ratingComment = "";
									}
									dos.writeShort( buffer.length ); 
									dos.write( buffer );
								} catch ( Exception ex ) {
								}
								Game.writeRecord( "CD|" + uploadName, rewritten.toByteArray() );
							}
							continue;
						}
						return false;
					}
							
					// A queued name without a record is sent as a name alone.
					byte[] response = fetchWithRetry( new StringBuffer()
							.append( "&p=upload&n=" ).append( urlEncode( uploadName.toCharArray(), true ) ).toString(),
							"", false, true, progress, progress + step ); 
					progress += step;
					
					if ( response == null || response.length != 2 ) {
						return false;
					}
					Game.pendingUploads.removeElementAt( 0 );
				}
				
				// The shortened queue is saved only after every entry succeeded.
				Game.saveUploads();
				
				MessagePopup.setProgress( 100 );
				return true;
			}
			return false;
				
		} catch ( Exception ex ) {
			return false;
		}
	}

	/**
	 * downloads the data of the given crossword
	 */
	private static byte[] downloadCrossword( String name, boolean force ) {
		
		// The download always carries "&force=1".
		String downloadCall = new StringBuffer().append( "&p=da&n=" ).append( urlEncode( name.toCharArray(), true ) ).toString();
		String forcedCall = new StringBuffer().append( downloadCall ).append( "&force=1" ).toString();
		MessagePopup.setVisible( true );

		byte[] data;
		if ( ( data = fetchWithRetry( forcedCall, "", false, true, MessagePopup.getProgress(), 70 ) ) != null && data.length != 0 ) {
			// A two-byte reply is returned as it came. Otherwise the 24-byte header is kept, and
			// the two UTF strings after it are decoded into the short-prefixed layout that
			// uploadPending reads. If that conversion fails, the received data is returned
			// unchanged.
			if ( data.length != 2 ) {
				// convert the two text parts after the 24 byte header
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data, 24, data.length - 24 ) );
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( os );
				try {
					byte[] first = Game.decodeData( dis.readUTF() );
					byte[] second = Game.decodeData( dis.readUTF() );
					dos.write( data, 0, 24 );
					dos.writeShort( first.length );
					dos.write( first );
					dos.writeShort( second.length );
					dos.write( second );
					data = os.toByteArray();
				} catch ( Exception ex ) {
				}
			}
			return data;
		}
		return null;
	}
	
	//------------------------------------------------------------------
	// transfer statistics
	//------------------------------------------------------------------
	
	/**
	 * start transfer statistic
	 */
	public static void loadTrafficStats() {
		
		try {
			
			// retrieve the stored values from the rms
			if ( Game.recordExists( "dataTransfer" ) ) {
				
				// The record holds last month's bytes, this month's bytes, the month byte and
				// dataDiff. A short record keeps the values read before the end.
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( Game.readRecord( "dataTransfer" ) ) );
				try {
					lastMonthBytes = dis.readInt();
					thisMonthBytes = dis.readInt();
					dataMonth = dis.readByte();
					dataDiff = dis.readInt();					
				} catch ( Exception e ) {
					// ignore
				}
			} else { 
				dataMonth = 0;
				thisMonthBytes = 0;
			}			
		} catch ( Exception ex ) {
			
			// RMS is corrupted
			dataMonth = 0;
			thisMonthBytes = 0;
			
			try {
				Game.deleteRecord( "dataTransfer" );
				saveTrafficStats();
			} catch ( Exception ex2 ) {
			}
		}

		// Adding zero bytes rolls the counters over when the month has changed since the last
		// save.
		addTraffic( 0 );
	}
	
	/**
	 * store transfer statistic
	 */
	public static void saveTrafficStats() {
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( os );
		try {
			dos.writeInt( lastMonthBytes );	
			dos.writeInt( thisMonthBytes );	
			dos.writeByte( dataMonth );
			dos.writeInt( dataDiff );
			dos.flush();
			Game.writeRecord( "dataTransfer", os.toByteArray() );				
		} catch ( Exception ex ) {
			// ignore
		}		
	}
	
	/**
	 * update the data traffic
	 */
	private static void addTraffic( int bytes ) {
		
		// Calendar months start at 0, so adding 1 gives 1 to 12 and matches dataMonth.
		int month = Calendar.getInstance().get( Calendar.MONTH ) + 1;
		
		// In a new month, the current total becomes last month's. For example dataMonth 3 in April
		// moves thisMonthBytes into lastMonthBytes, starts the new total at the given bytes and
		// sets the month to 4.
		if ( month == dataMonth ) {
			// add the bytes to the total usage for this month
			thisMonthBytes += bytes;
		} else {
			// new month - keep the last month and reset counter
			lastMonthBytes = thisMonthBytes;
			thisMonthBytes = bytes;
			dataMonth = (byte)month;		
		}		
	}
	
	//------------------------------------------------------------------
	// managing stored byte arrays
	//------------------------------------------------------------------
	/**
	 * returns the data associated with the key from the record store or the memory cache
	 */
	public static byte[] getCachedBytes( String key ) {
		
		byte[] data;
		// The record store is checked first, and the memory cache only when it has nothing.
		if ( ( data = Game.readRecord( key ) ) == null ) {
			data = cacheLookup( key );
		}
		return data;
	}
	
	/**
	 * returns the string associated with the key from the record store or the memory cache
	 */
	private static String getCachedString( String key ) {
		
		// A string from the record store wins. A memory entry is decoded as one UTF string.
		String data = Game.readString( key );
		if ( data == null ) {
			byte[] b;
			if ( ( b = cacheLookup( key ) ) != null ) {
				return readString( b );
			}
			return null;
		}
		return data;
	}

	/**
	 * checks if there is an entry for the key in the record store or the memory cache
	 */
	private static boolean isCached( String key ) {
		
		boolean result;
		if ( !( result = Game.recordExists( key ) ) ) {
			result = cacheKeys.contains( key );
		}
		return result;
	}
	
	/**
	 * removes the entry from the record store, or from the memory cache if the store had none
	 */
	private static int removeCached( String key ) {

		int result;
		// The memory cache is searched only when the record store deletion returns 0.
		if ( ( result = Game.deleteRecord( key ) ) == 0 ) {
			removeCacheEntry( key );
		}
		return result;
	}
	
	/**
	 * removes all the entries starting with the given prefix 
	 */
	private static void clearCachePrefix( String prefix ) {

		Game.deleteRecordsWithPrefix( prefix );
		
		for ( int i = 0; i < cacheKeys.size(); i++ ) {
			
			// After a removal the index steps back, so the element shifted into this slot is
			// checked as well.
			if ( ( (String)cacheKeys.elementAt( i ) ).startsWith( prefix )) {
				cacheKeys.removeElementAt( i );
				cacheValues.removeElementAt( i-- );
			}
		}
	}

	/**
	 * stores the data in the memory cache provided that there is enough memory, 
	 * dropping the oldest entries if necessary
	 * @return TRUE if data was successfully stored, FALSE otherwise  
	 */
	public static boolean putCached( String key, byte[] resource ) {
		
		// While free memory stays under 50 KB after garbage collection, the oldest entry (index 0)
		// is dropped. With nothing left to drop, the store fails.
		while ( Runtime.getRuntime().freeMemory() < 50 * 1024 ) {
			System.gc();
			if ( Runtime.getRuntime().freeMemory() < 50 * 1024 ) {
				if ( cacheValues.size() > 0 ) {
					cacheKeys.removeElementAt( 0 );
					cacheValues.removeElementAt( 0 );
				} else {
					return false;
				}
			}
		}
		// An existing entry for the key is removed first, so each key occurs once and the new data
		// counts as the newest.
		removeCacheEntry( key );
		cacheKeys.addElement( key );
		cacheValues.addElement( resource );
		
		return true;
	}
	
	/**
	 * returns the data associated with the key from the memory cache
	 */
	private static byte[] cacheLookup( String key ) {

		int i;
		// cacheKeys and cacheValues stay parallel: an entry's key and data share the same index.
		if ( (i = cacheKeys.indexOf( key ) ) == -1 ) {
			return null;
		}
		return (byte[])cacheValues.elementAt( i );
	}
	
	/**
	 * removes the entry with the key from the memory cache
	 */
	private static void removeCacheEntry( String key ) {
		int i;
		if ( (i = cacheKeys.indexOf( key )) != -1 ) {
			cacheKeys.removeElementAt( i );
			cacheValues.removeElementAt( i );
		}
	}
}
