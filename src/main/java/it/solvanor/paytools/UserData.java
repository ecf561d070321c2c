/*
 * Keeps the signed-in user's session in memory: mail, password and token, profile strings,
 * permission flags, terms acceptance and a machine list. initFromJson fills the profile,
 * permissions and terms from a JSON string. savePreferences and loadPreferences copy every field
 * to and from SharedPreferences under fixed LOGIN_ keys. The constructor must run first so that
 * mMachineList exists before loadPreferences clears it.
 */
package it.solvanor.paytools;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserData {
    boolean mLogged;
    boolean mNeedAuthentication;
    private boolean mPermAnagrafica;
    boolean mPermSyncConfig;
    boolean mPermEditConfig;
    boolean mPermViewConfig;
    boolean mPermReadAudit;
    boolean mPermDeleteAudit;
    boolean mPermViewAudit;
    boolean mTermsAccepted;
    String mMail;
    String mPw;
    String mName;
    String mSurname;
    String mOperator;
    String mUserId;
    String mOperatorId;
    String mToken;
    /**
     * Never null once constructed; only loadPreferences puts entries in it, and initFromJson
     * resets it to empty.
     */
    ArrayList<String> mMachineList;

    UserData() {
        mMail = "";
        mPw = "";
        mToken = "";
        mLogged = false;
        mNeedAuthentication = false;
        initUserData();
    }

    /**
     * Resets profile, permissions, terms and machine list but not mail, password, token, mLogged
     * or mNeedAuthentication, so a new parse keeps the login session.
     */
    private void initUserData() {
        mName = "";
        mSurname = "";
        mOperator = "";
        mUserId = "";
        mOperatorId = "";
        mTermsAccepted = false;
        mPermAnagrafica = false;
        mPermSyncConfig = false;
        mPermEditConfig = false;
        mPermViewConfig = false;
        mPermReadAudit = false;
        mPermDeleteAudit = false;
        mPermViewAudit = false;
        // A new list rather than clear(), so a list a caller took earlier keeps its old contents.
        mMachineList = new ArrayList<>();
    }

    void initFromJson(String jsonString) {
        // Reset first, so permissions absent from this JSON stay false instead of keeping values
        // from an earlier parse or load.
        initUserData();
        // A missing key or a wrong type throws JSONException, which is swallowed. Fields read
        // before that point keep their new values, the rest stay at the reset defaults, and the
        // caller gets no signal.
        try {
            JSONObject joData = new JSONObject(jsonString);

            JSONObject joUser = joData.getJSONObject("user");

            mName = joUser.getString("nome");
            mSurname = joUser.getString("cognome");
            mOperator = joUser.getString("gestore");
            mUserId = joUser.getString("id");
            mOperatorId = joUser.getString("gestore_id");

            JSONArray jaPermissions = joUser.getJSONArray("permissions");

            int jaPermissionsNum = jaPermissions.length();

            // Matching ignores case and skips unknown names; for example ["VIEW_CONFIG",
            // "read_audit", "foo"] sets only mPermViewConfig and mPermReadAudit, and a repeated
            // name just sets the same flag again.
            for( int ixPerm = 0; ixPerm < jaPermissionsNum; ixPerm++ ) {
                String perm = jaPermissions.getString(ixPerm);
                if( perm.compareToIgnoreCase("anagrafiche") == 0 ) {
                    mPermAnagrafica = true;
                }
                else if( perm.compareToIgnoreCase("sync_config") == 0 ) {
                    mPermSyncConfig = true;
                }
                else if( perm.compareToIgnoreCase("edit_config") == 0 ) {
                    mPermEditConfig = true;
                }
                else if( perm.compareToIgnoreCase("view_config") == 0 ) {
                    mPermViewConfig = true;
                }
                else if( perm.compareToIgnoreCase("read_audit") == 0 ) {
                    mPermReadAudit = true;
                }
                else if( perm.compareToIgnoreCase("delete_audit") == 0 ) {
                    mPermDeleteAudit = true;
                }
                else if( perm.compareToIgnoreCase("view_audit") == 0 ) {
                    mPermViewAudit = true;
                }
            }

            JSONArray jaTerms = joUser.getJSONArray("terms_and_conditions");

            boolean termsGeneral = false;
            boolean termsPrivacy = false;
            int jaTermsNum = jaTerms.length();

            for( int ixTerm = 0; ixTerm < jaTermsNum; ixTerm++ ) {
                String term = jaTerms.getString(ixTerm);
                if( term.compareToIgnoreCase("general") == 0 ) {
                    termsGeneral = true;
                }
                else if( term.compareToIgnoreCase("privacy") == 0 ) {
                    termsPrivacy = true;
                }
            }

            // Both entries are required: ["general"] alone gives false, while ["Privacy",
            // "GENERAL"] gives true.
            mTermsAccepted = (termsGeneral && termsPrivacy);

        } catch (JSONException jex) {
        }

    }

    void savePreferences(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("LOGIN_LOGGED", mLogged);
        editor.putBoolean("LOGIN_TERMS_ACCEPTED", mTermsAccepted);
        editor.putBoolean("LOGIN_NEED_AUTHENTICATION", mNeedAuthentication);
        editor.putString("LOGIN_TOKEN", mToken);
        editor.putString("LOGIN_MAIL", mMail);
        editor.putString("LOGIN_PW", mPw);
        editor.putString("LOGIN_NAME", mName);
        editor.putString("LOGIN_SURNAME", mSurname);
        editor.putString("LOGIN_OPERATOR", mOperator);
        editor.putString("LOGIN_USERID", mUserId);
        editor.putString("LOGIN_OPERATORID", mOperatorId);
        editor.putBoolean("LOGIN_ANAGRAFICA", mPermAnagrafica);
        editor.putBoolean("LOGIN_SYNC_CONFIG", mPermSyncConfig);
        editor.putBoolean("LOGIN_EDIT_CONFIG", mPermEditConfig);
        editor.putBoolean("LOGIN_VIEW_CONFIG", mPermViewConfig);
        editor.putBoolean("LOGIN_READ_AUDIT", mPermReadAudit);
        editor.putBoolean("LOGIN_DELETE_AUDIT", mPermDeleteAudit);
        editor.putBoolean("LOGIN_VIEW_AUDIT", mPermViewAudit);

        // A string set is stored, so order is lost and duplicate machine names collapse;
        // loadPreferences gets them back in no fixed order.
        Set<String> machineList = new HashSet<>();
        machineList.addAll(mMachineList);
        editor.putStringSet("LOGIN_MACHINELIST", machineList);

        // apply() updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting failure.
        editor.apply();
    }

    /**
     * Missing keys fall back to false or an empty string, so with nothing saved this yields a
     * logged-out user with no permissions.
     */
    void loadPreferences(SharedPreferences sp) {
        mLogged = sp.getBoolean("LOGIN_LOGGED", false);
        mTermsAccepted = sp.getBoolean("LOGIN_TERMS_ACCEPTED", false);
        mNeedAuthentication = sp.getBoolean("LOGIN_NEED_AUTHENTICATION", false);
        mToken = sp.getString("LOGIN_TOKEN", "");
        mMail = sp.getString("LOGIN_MAIL", "");
        mPw = sp.getString("LOGIN_PW", "");
        mName = sp.getString("LOGIN_NAME", "");
        mSurname = sp.getString("LOGIN_SURNAME", "");
        mOperator = sp.getString("LOGIN_OPERATOR", "");
        mUserId = sp.getString("LOGIN_USERID", "");
        mOperatorId = sp.getString("LOGIN_OPERATORID", "");
        mPermAnagrafica = sp.getBoolean("LOGIN_ANAGRAFICA", false);
        mPermSyncConfig = sp.getBoolean("LOGIN_SYNC_CONFIG", false);
        mPermEditConfig = sp.getBoolean("LOGIN_EDIT_CONFIG", false);
        mPermViewConfig = sp.getBoolean("LOGIN_VIEW_CONFIG", false);
        mPermReadAudit = sp.getBoolean("LOGIN_READ_AUDIT", false);
        mPermDeleteAudit = sp.getBoolean("LOGIN_DELETE_AUDIT", false);
        mPermViewAudit = sp.getBoolean("LOGIN_VIEW_AUDIT", false);

        // The null default marks a list that was never saved; in that case mMachineList is left
        // empty.
        Set<String> machineList = sp.getStringSet("LOGIN_MACHINELIST", null);
        mMachineList.clear();
        if( machineList != null ) {
            // Entries are copied into our own list rather than keeping the returned set, which
            // getStringSet callers must not modify.
            mMachineList.addAll(machineList);
        }
    }

}
