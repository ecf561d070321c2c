/*
 * Holds the app-wide state as static fields and offers static helpers that other screens call
 * directly. onCreate fills the fields once from the default shared preferences. The has... methods
 * combine the logged-in user's permission flags, the protocol setting and the stored mail into
 * feature switches, so the same checks drive menus and actions. initDirs must run before the audit
 * and config lists, getSyncTime or any dump path are used, because those read the directory fields
 * it sets. getPriceListVar and getPriceListDescrArray turn the LIST_ byte codes into configuration
 * variables and display labels.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;

import it.solvanor.library.BT6000Manager;
import it.solvanor.library.ConfFile;
import it.solvanor.library.FileManager;
import it.solvanor.library.KeyboardProductArray;
import it.solvanor.library.LocaleHelper;
import it.solvanor.library.VarDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PaytoolsApp extends Application {

	public static final String URL_CLOUD = "https://cloud.vendor.example";

	public static final String URL_OPTOBACKEND = "https://app.backend.example";

	/**
	 * Byte codes for price lists, shared by getPriceListDescrArray for labels and by
	 * getPriceListVar for the configuration variable each list edits.
	 */
	public static final byte LIST_PRICE     = 1;
	public static final byte LIST_DISCOUNT  = 2;
	public static final byte LIST_DISCOUNT1 = 3;
	public static final byte LIST_DISCOUNT2 = 4;
	public static final byte LIST_DISCOUNT3 = 5;
	public static final byte LIST_DISCOUNT4 = 6;
	public static final byte LIST_MDB_10    = 7;
	public static final byte LIST_MDB_60    = 8;

	public static final int MENU_P6000      = 1;
	public static final int MENU_CONFIG     = 2;
	public static final int MENU_AUDIT      = 3;
	public static final int MENU_DIAGNOSTIC = 4;
	public static final int MENU_TUBESTATUS = 5;
	public static final int MENU_BT6000     = 6;
	public static final int MENU_SETTINGS   = 7;

	public static final int   MAX_BAUD          = 38400;

	/**
	 * Protocol values stored under PROTOCOL; DDCMP is the default in onCreate, and DEX_UCS turns
	 * off the configurator, diagnostic, tube status and remote vend checks as well as audit
	 * deletion.
	 */
	public static final int DDCMP = 0;
	public static final int DEX_UCS = 1;

	/**
	 * 15 * 60 * 1000 evaluates to 900000, which is fifteen minutes if read as milliseconds.
	 */
	public static final long SYNC_TIMER          = 15 * 60 * 1000;

	/**
	 * Not final, so it can be changed at run time; the default is 24 * 60 = 1440.
	 */
	public static  int    FILE_MANTAIN_MINUTES   = 24 * 60;

	public static final boolean USE_EXTERNAL_STORAGE=  false;

	/**
	 * Set in onCreate and used there to read the fields below; it is null before onCreate runs.
	 */
	public static SharedPreferences mPrefs;
	public static String            mLocale;

	public static int     mProtocol;
	public static int     mMaxBaud;
	public static int     mSystemPw;
	public static String  mBTDeviceName;

	public static boolean mDump;
	public static boolean mReadAudit;


	/**
	 * Created in onCreate before its preferences are loaded; isLoggedIn and every has... check
	 * dereference it, so they need onCreate to have run.
	 */
	public static UserData  mUserData;

	public static  KeyboardProductArray mBackendProduct;


	public static FileManager  mConfList;
	public static FileManager  mAuditList;

	/**
	 * Built in onCreate with the application as context; usbMode and needBTActivation read its
	 * mode, so they must not be called earlier.
	 */
	public static PayToolsCommManager   mPayCommMngr=null;

	/**
	 * Set by initDirs; mAppDir and mDumpDir lie under the external files dir, while mAuditDir and
	 * mConfigDir lie under the internal files dir.
	 */
	public static String mAppDir;
	public static String mAuditDir;
	public static String mConfigDir;
	public static String mDumpDir;

	/**
	 * While this is false, initDir refuses every directory, so it has to be set true before
	 * initDirs for that call to succeed.
	 */
	public static boolean mExtStorageAvailable = false;

	public static boolean mSubActivityRunning = false;

	public static boolean mRememberUserData;
	public static String  mOptoMail;
	public static String  mOptoPw;
	public static String  mOptoToken;
	public static boolean mRememberOptoData;

	public static  boolean isLoggedIn() {
		return ( mUserData.mLogged );
	}

	
	/**
	 * Runs before onCreate, when the application has no base context of its own yet, so the locale
	 * is read from the preferences of the incoming base. The context wrapped by LocaleHelper is
	 * attached in its place, and "en" is used when LOCALE was never saved.
	 */
	@Override
    protected void attachBaseContext(Context base) {

		SharedPreferences sharedPreferences   =   PreferenceManager.getDefaultSharedPreferences( base );
		String localeFromPrefs                =   sharedPreferences.getString("LOCALE","en");
		
        super.attachBaseContext( LocaleHelper.setLocale(base,localeFromPrefs) );
    }
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Pages swap as the fragments did when this was written: the old page's onDestroyView
		// (where Settings saves) runs before the new page starts.
		FragmentManager.enableNewStateManager( false );

		// Must exist before loadPreferences below and before any has... check reads it.
		mUserData = new UserData();

		mPrefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );

		mLocale     = mPrefs.getString("LOCALE","en");
		mBTDeviceName   = mPrefs.getString("BT_DEVICE",getResources().getString(R.string.notSet));

		mProtocol   = mPrefs.getInt("PROTOCOL",DDCMP);
		mMaxBaud    = mPrefs.getInt("MAX_BAUD",MAX_BAUD);
		mSystemPw   = mPrefs.getInt("PASSWORD",0);
		mDump       = mPrefs.getBoolean("DUMP",false);
		mReadAudit  = mPrefs.getBoolean("READAUDIT",false);

		mUserData.loadPreferences(mPrefs);

		mRememberUserData   =  mPrefs.getBoolean("LOGIN_REMEMBER",false);

		mOptoMail   = mPrefs.getString("OPTO_LOGIN_MAIL","");
		mOptoPw     = mPrefs.getString("OPTO_LOGIN_PW","");
		mOptoToken  = mPrefs.getString("OPTO_LOGIN_TOKEN","");

		mRememberOptoData   = mPrefs.getBoolean("OPTO_LOGIN_REMEMBER",false);

		mPayCommMngr = new PayToolsCommManager( this );

		mBackendProduct = new KeyboardProductArray();

		// Applies the stored locale to the application context too, once all fields are read.
		LocaleHelper.setLocale(getApplicationContext(), mLocale);
	}


	/**
	 * Builds the four directory paths and tries to create each one. A failing directory clears the
	 * result, but the remaining ones are still tried and every path field is still assigned.
	 * mDumpDir is derived from mAppDir, so mAppDir must be set first.
	 */
	public static boolean initDirs( Context context ) {

		boolean ok=true;

		mAppDir   = context.getExternalFilesDir(null).getAbsolutePath();
		mAppDir   += "/PayTools";

		if ( !initDir( mAppDir ) )
			ok=false;

		mAuditDir  = context.getFilesDir() + "/PayTools/Audit";

		if ( !initDir( mAuditDir ) )
			ok=false;

		mConfigDir = context.getFilesDir() + "/PayTools/Config";

		if ( !initDir( mConfigDir ) )
			ok=false;

		mDumpDir = mAppDir + "/Dump";

		if ( !initDir( mDumpDir ) )
			ok=false;

		return ok;
	}


	/**
	 * Returns false without touching the disk while mExtStorageAvailable is false; otherwise
	 * returns true if the path already exists, or else the result of mkdirs.
	 */
	private static boolean initDir( String dirName ) {

		if ( !mExtStorageAvailable )
			return false;

		File dir = new File( dirName );

		if ( dir.exists() )
			return true;
		else
			return dir.mkdirs();
	}


	/**
	 * Creates the config list only once; later calls leave the existing list untouched, and
	 * updateConfigList reloads it.
	 */
	public static void initConfList() {

		if ( mConfList != null )
			return;

		mConfList = new FileManager();
		mConfList.initConf( mConfigDir, true );
	}
	
	
	/**
	 * Does nothing until initConfList has created the list; otherwise it empties the list and
	 * rescans mConfigDir with the same arguments.
	 */
	public static  void  updateConfigList()  {
	  
		if ( mConfList == null )
			return;

		mConfList.clear();
		mConfList.initConf(mConfigDir,true);
	}


	/**
	 * Follows the same pattern as the config list, scanning mAuditDir with initAudit.
	 */
	public static void initAuditList() {

		if ( mAuditList != null )
			return;

		mAuditList = new FileManager();
		mAuditList.initAudit( mAuditDir );
	}


	public static  void  updateAuditList()  {
	  
		if ( mAuditList == null )
			return;

		mAuditList.clear();
		mAuditList.initAudit(mAuditDir);
	}


	/**
	 * Copies the whole source with one transferTo from position 0; FileOutputStream truncates
	 * dest, and both channels are closed in finally, including when opening dest throws.
	 */
	public static void copyFile(File source, File dest) throws IOException {
		FileChannel inputChannel  = new FileInputStream(source).getChannel();
		FileChannel outputChannel = null;

		try {
			outputChannel = new FileOutputStream(dest).getChannel();
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
		} finally {
			if ( inputChannel != null )
				inputChannel.close();

			if ( outputChannel != null )
				outputChannel.close();
		}
	}


	/**
	 * True for a logged-in user holding any of the read, delete or view audit permissions.
	 */
	public static  boolean  hasAudit()  {
		return (   (  isLoggedIn() )
				&& (      (mUserData.mPermReadAudit )
					   || (mUserData.mPermDeleteAudit)
					   || (mUserData.mPermViewAudit ) ) );
	}


	/**
	 * Reading needs the read permission and, if the user may also delete, either the READAUDIT
	 * preference or the DEX_UCS protocol. Example: read and delete permissions, DDCMP and
	 * READAUDIT false give false here, while hasDeleteAudit gives true.
	 */
	public static  boolean  hasReadAudit()  {
		boolean hasAudit = ( (mUserData.mPermReadAudit) && (!PaytoolsApp.mUserData.mPermDeleteAudit || PaytoolsApp.mReadAudit || (PaytoolsApp.mProtocol == DEX_UCS) ) );
		return ( isLoggedIn() && hasAudit );
	}


	/**
	 * Deletion is offered only under DDCMP.
	 */
	public static  boolean  hasDeleteAudit()  {
		return ( 		   (  isLoggedIn() )
						&& (  mUserData.mPermDeleteAudit )
						&& (  mProtocol == DDCMP )   );
	}


	public static  boolean  hasViewAudit()  {
		return (  (isLoggedIn()) && (mUserData.mPermViewAudit) );
	}
	

	/**
	 * DEX_UCS always gives false. When logged in, any config permission is enough; when not logged
	 * in, access depends only on the stored mail being empty or ending with the suffix tested
	 * below.
	 */
	public static  boolean  hasConfigurator()  {
		
		if ( mProtocol == PaytoolsApp.DEX_UCS )
			return( false );
		
		if ( isLoggedIn() ) {
			if  ( (mUserData.mPermSyncConfig) || (mUserData.mPermEditConfig) || (mUserData.mPermViewConfig) )
				return( true );
			else
				return( false );
		}
		else {

			if ( (mUserData.mMail.isEmpty()) || (mUserData.mMail.endsWith("vendor.example")) )
				return ( true );
			else
				return( false );
		}
	}
	

	public static boolean hasSyncConfiguration() {
		return (  isLoggedIn() && mUserData.mPermSyncConfig );
	}


	public static boolean hasEditConfiguration() {
		return (  isLoggedIn() && mUserData.mPermEditConfig );
	}


	public static boolean hasViewConfiguration() {
		return (  isLoggedIn() && mUserData.mPermViewConfig );
	}


	/**
	 * Unlike the other menu checks there is no protocol test, so this can be true under DEX_UCS.
	 */
	public static boolean hasP6000() {

		if ( isLoggedIn() )
			return ( mUserData.mPermEditConfig );
		else {
			if ( mUserData.mMail.isEmpty() || mUserData.mMail.endsWith("vendor.example") )
				return true;
			else
				return false;
		}
	}


	/**
	 * When logged in, this follows the edit-config permission alone.
	 */
	public static  boolean  hasDiagnostic()  {
		
		if ( mProtocol == PaytoolsApp.DEX_UCS )
			return( false );
		
		if ( isLoggedIn() )
			return( mUserData.mPermEditConfig );
		else {
			if ( mUserData.mMail.isEmpty() || mUserData.mMail.endsWith("vendor.example") )
				return true;
			else
				return false;
		}
	}


	/**
	 * When logged in, this delegates to hasConfigurator, which repeats the protocol test.
	 */
	public static  boolean  hasTubeStatus()  {
		
		if ( mProtocol == PaytoolsApp.DEX_UCS )
			return( false );
		
		if ( isLoggedIn() )
			return( hasConfigurator() );
		else {

			if ( mUserData.mMail.isEmpty() || mUserData.mMail.endsWith("vendor.example") )
				return true;
			else
				return false;
		}
	}


	/**
	 * Same rule as hasTubeStatus.
	 */
	public static  boolean  hasRemoteVend()  {

		if ( mProtocol == PaytoolsApp.DEX_UCS )
			return( false );

		if ( isLoggedIn() )
			return( hasConfigurator() );
		else {

			if ( mUserData.mMail.isEmpty() || mUserData.mMail.endsWith("vendor.example") )
				return true;
			else
				return false;
		}
	}


	/**
	 * When not logged in, every machine is allowed; when logged in, the name must equal an entry
	 * of mMachineList exactly, so an empty list allows none.
	 */
	public static boolean hasMachine( String machineName ) {

		if ( !isLoggedIn() )
			return true;

		for ( final String mac:PaytoolsApp.mUserData.mMachineList ) {

			if ( mac.compareTo( machineName ) == 0)
				return true;
		}

		return false;
	}


	/**
	 * Returns the first line of SyncData.txt in mAppDir, or an empty string when the file cannot
	 * be opened or read. It returns null when the file exists but is empty, since readLine gives
	 * null at end of stream; I/O errors are swallowed.
	 */
	public static String getSyncTime() {

		File file = new File( PaytoolsApp.mAppDir, "SyncData.txt");

		BufferedReader buff = null;

		String dateTime = "";

		try {
			buff = new BufferedReader(new FileReader(file));
			dateTime = buff.readLine();
		}
		catch ( final IOException e ) {
		}

		finally {

			if ( buff != null ) {

				try {
					buff.close();
				}
				catch (final IOException e1) {
				}
			}
		}

		return dateTime;
	}


	/**
	 * Returns true when no login is active or the user needs no authentication; otherwise it
	 * optionally shows an error toast (level 1) and returns false.
	 */
	public static boolean checkAuthentication( android.app.Activity activity, boolean showMsg ) {

		if ( !isLoggedIn() )
			return true;

		if ( !PaytoolsApp.mUserData.mNeedAuthentication )
			return true;

		if ( showMsg )
			PaytoolsToast.show(activity, activity.getString(R.string.user_without_permission), 1 );

		return false;
	}


	public static boolean usbMode() {
		return ( PaytoolsApp.mPayCommMngr.mMode == PayToolsCommManager.USB );
	}


	/**
	 * True only when the link is not USB and BT6000Manager reports Bluetooth as not enabled.
	 */
	public static boolean needBTActivation() {

		return (     !usbMode()
				  && !BT6000Manager.isEnabled() );
	}


	/**
	 * Category codes 1, 2 and 3 map to hot, cold and snack; any other value, such as 0 or 7, gets
	 * the generic label.
	 */
	public static String getOptoProductCategoryDescr( android.app.Activity activity, int category ) {

		if ( category == 1 )
			return activity.getString( R.string.hot );
		else if ( category == 2 )
			return activity.getString( R.string.cold );
		else if ( category == 3 )
			return activity.getString( R.string.snack );
		else
			return activity.getString( R.string.generic );
	}


	/**
	 * Does nothing for a null activity or when no view has focus; otherwise it hides the soft
	 * keyboard for the focused view's window 50 ms later, posted on that view.
	 */
	public static void hideInputKeyboard( final Activity act ) {

		if ( act == null )
			return;

		final View v = act.getCurrentFocus();

		if ( v == null )
			return;

		v.postDelayed( new Runnable() {

			@Override
			public void run() {

				InputMethodManager inputMgr = (InputMethodManager) act.getSystemService( android.content.Context.INPUT_METHOD_SERVICE );

				if ( inputMgr != null )
					inputMgr.hideSoftInputFromWindow( v.getWindowToken(), 0 );
			}

		} , 50 );
	}


	/**
	 * Returns one label per code, in the same order; a code outside LIST_PRICE..LIST_MDB_60 leaves
	 * a null entry, so {1, 9} gives {price label, null}.
	 */
	public static String[] getPriceListDescrArray( Context context, byte[] priceList ) {

		String[] priceListDescr = new String[priceList.length];

		for ( int i = 0 ; i < priceList.length ; ++i ) {

			switch ( priceList[i] ) {

				case LIST_PRICE:
					priceListDescr[i] = context.getString(R.string.price);
					break;

				case LIST_DISCOUNT:
					priceListDescr[i] = context.getString(R.string.discounts);
					break;

				case LIST_DISCOUNT1:
					priceListDescr[i] = context.getString(R.string.discount1);
					break;

				case LIST_DISCOUNT2:
					priceListDescr[i] = context.getString(R.string.discount2);
					break;

				case LIST_DISCOUNT3:
					priceListDescr[i] = context.getString(R.string.discount3);
					break;

				case LIST_DISCOUNT4:
					priceListDescr[i] = context.getString(R.string.discount4);
					break;

				case LIST_MDB_10:
					priceListDescr[i] = context.getString(R.string.price_mdb10);
					break;

				case LIST_MDB_60:
					priceListDescr[i] = context.getString(R.string.price_mdb60);
					break;
			}
		}

		return( priceListDescr );
	}


	/**
	 * Picks the variable a price list edits, by file type and RP29. Type 'p' files use RS31 to
	 * RS35; other files use RS11, RS12, RS22 and RS24 when RP29's first value is 1, and RS01 to
	 * RS05, RS22 and RS24 otherwise. LIST_DISCOUNT and LIST_DISCOUNT1 share one variable. Example:
	 * a non-'p' file with RP29 at 1 and LIST_DISCOUNT3 matches no branch and returns the RP29
	 * variable itself. A null from searchVar is returned as is.
	 */
	public static VarDef getPriceListVar( int priceList, ConfFile confFile ) {

		boolean multiPrice  = false;

		VarDef multiPriceVar = confFile.searchVar("RP29");

		// Falls back to the RP29 variable when no price list matches
		VarDef  priceVar    = multiPriceVar;

		// RP29 missing, or with a first value other than 1, leaves multiPrice false.
		if ( (multiPriceVar != null) && (multiPriceVar.getVal(0) == 1) )
			multiPrice = true;

		if ( confFile.getType() == 'p' ) {

			if ( priceList == LIST_PRICE )
				priceVar = confFile.searchVar( "RS31" );

			if ( (priceList == LIST_DISCOUNT) || (priceList == LIST_DISCOUNT1) )
				priceVar = confFile.searchVar( "RS32" );

			if ( priceList == LIST_DISCOUNT2 )
				priceVar = confFile.searchVar( "RS33" );

			if ( priceList == LIST_DISCOUNT3 )
				priceVar = confFile.searchVar( "RS34" );

			if ( priceList == LIST_DISCOUNT4 )
				priceVar = confFile.searchVar( "RS35" );
		}
		else {

			if ( multiPrice ) {

				if ( priceList == LIST_PRICE )
					priceVar = confFile.searchVar( "RS11" );

				if ( (priceList == LIST_DISCOUNT) || (priceList == LIST_DISCOUNT1) )
					priceVar = confFile.searchVar( "RS12" );

				if ( priceList == LIST_MDB_10 )
					priceVar = confFile.searchVar( "RS22" );

				if ( priceList == LIST_MDB_60 )
					priceVar = confFile.searchVar( "RS24" );
			}
			else {

				if ( priceList == LIST_PRICE )
					priceVar = confFile.searchVar( "RS01" );

				if ( (priceList == LIST_DISCOUNT) || (priceList == LIST_DISCOUNT1) )
					priceVar = confFile.searchVar( "RS02" );

				if ( priceList == LIST_DISCOUNT2 )
					priceVar = confFile.searchVar( "RS03" );

				if ( priceList == LIST_DISCOUNT3 )
					priceVar = confFile.searchVar( "RS04" );

				if ( priceList == LIST_DISCOUNT4 )
					priceVar = confFile.searchVar( "RS05" );

				if ( priceList == LIST_MDB_10 )
					priceVar = confFile.searchVar( "RS22" );

				if ( priceList == LIST_MDB_60 )
					priceVar = confFile.searchVar( "RS24" );
			}
		}

		return( priceVar );
	}

}
