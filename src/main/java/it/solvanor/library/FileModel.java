/*
 * Describes one audit or config file by the fields that are encoded in its name. It can also hold
 * older files of the same machine and product in a FileManager sublist. Constructors either take
 * the name as given or build it with formatFileName, and updateFileName rebuilds it after setters
 * change the fields. addUsingSubList keeps the newest file's fields in this entry and moves the
 * older one into the sublist, sorted newest first.
 */
package it.solvanor.library;

public class FileModel {

	/**
	 * AUDIT_TYPE or CONFIG_TYPE. It decides which name layout formatFileName produces.
	 */
	private byte mFileType;
	private boolean mSync;
	private boolean mSysUpdated;
	private String mFileName;
	private String mMachineCode;
	private long mDate;
	private String mProduct;
	private String mRevision;
	private int mNumPrel;
	/**
	 * Holds the read-number field of a parsed name, and is written back into that field by
	 * formatFileName.
	 */
	private byte mSubType;
	private FileManager mSubList;
	private boolean mSelected;

	public static final byte AUDIT_TYPE = 0;
	public static final byte CONFIG_TYPE = 1;

	public static final byte READ_TYPE = 0;
	public static final byte GET_TYPE = 1;
	
	public boolean getSync () { return mSync; }
	public void setSync (boolean pSync) { mSync = pSync; }
	public boolean getSysUpdated () { return mSysUpdated; }
	public void setSysUpdated (boolean pSysUpdated) { mSysUpdated = pSysUpdated; }
	public String getFileName () { return mFileName; }
	public String getMachineCode () { return mMachineCode; }
	public long getDate () { return mDate; }
	public void setDate (long pDate) { mDate = pDate; }
	public String getProduct () { return mProduct; }
	public String getRevision () { return mRevision; }
	public void setRevision (String pRevision) { mRevision = pRevision; }
	public int getNumPrel () { return mNumPrel; }
	public byte getSubType () { return mSubType; }
	public FileManager getSubList () { return mSubList; }
	public boolean getSelected () { return mSelected; }
	public void setSelected (boolean pSelected) { mSelected = pSelected; }

	public FileModel() {
	}
	
	public FileModel(byte pFileType, byte pSubType, boolean pSync, boolean pSysUpdated, long pDate, String pMachineCode, String pProduct, String pRevision, int pNumPrel) {

		mFileType = pFileType;
		mSync = pSync;
		mSysUpdated = pSysUpdated;
		mMachineCode = pMachineCode;
		mDate = pDate;
		mProduct = pProduct;
		mRevision = pRevision;
		mNumPrel = pNumPrel;
		mSubType = pSubType;
		mSubList = new FileManager();
		mSelected = false;

		mFileName = formatFileName (mFileType, mSubType, mSync, mSysUpdated, mDate, mMachineCode, mNumPrel, mProduct, mRevision);
	}

	public FileModel(String pFileName, byte pFileType, byte pSubType, boolean pSync, boolean pSysUpdated, long pDate, String pMachineCode, String pProduct, String pRevision, int pNumPrel) {

		mFileType = pFileType;
		mSync = pSync;
		mSysUpdated = pSysUpdated;
		mFileName = pFileName;
		mMachineCode = pMachineCode;
		mDate = pDate;
		mProduct = pProduct;
		mRevision = pRevision;
		mNumPrel = pNumPrel;
		mSubType = pSubType;
		mSubList = new FileManager();
		mSelected = false;
	}

	/**
	 * mSubList stays null here, unlike the other constructors, so getSubList returns null for
	 * models built this way.
	 */
	public FileModel(byte pFileType, String pFileName, long pDate, String pMachineCode) {

		mFileType = pFileType;
		mSync = false;
		mFileName = pFileName;
		mMachineCode = pMachineCode;
		mDate = pDate;
		mProduct = "";
		mRevision = "";
		mNumPrel = 0;
		mSubType = 0;
		mSysUpdated = false;
	}
	
	/**
	 * Returns 0 when machine code or product differ. For a match it returns -1 if this file is
	 * older than pFileModel, and 1 if it is newer or has the same date.
	 */
	public int compareMachine (FileModel pFileModel) {
		
		if (mMachineCode.compareTo(pFileModel.getMachineCode()) == 0
			&& mProduct.compareTo(pFileModel.getProduct()) == 0) {
			if (mDate < pFileModel.getDate())
				return -1;
			return 1;
		}
		return 0;
	}
	
	public boolean compare (String pMachineCode, long pDate) {

		boolean lRetval = false;
		if (mMachineCode.compareTo(pMachineCode) == 0 && mDate == pDate)
			lRetval = true;
		return lRetval;
	}
	
	public void addSubFile (FileModel pFileModel) {
		mSubList.add(pFileModel);
	}

	public FileModel addUsingSubList (FileModel pFileModel, String pDir) {


		mSubList.setDir(pDir);
		FileModel lRetVal = null;
		// An older newcomer goes straight into the sublist and is returned. Otherwise a copy of
		// this entry's current fields goes into the sublist, and this entry takes the newcomer's
		// fields, except mFileType, and is returned. With a head dated 200, a file dated 100 is
		// placed in the sublist, while a file dated 300 makes the head 300 and puts a copy dated
		// 200 in the sublist.
		if (pFileModel.getDate() < mDate) {
			mSubList.add(pFileModel);
			mSubList.sortByDate(false);
			lRetVal = pFileModel;
		} else {			
			FileModel lFileModel = new FileModel (mFileName, mFileType, mSubType, mSync, mSysUpdated, mDate, mMachineCode, mProduct, mRevision, mNumPrel);
			mSubList.add(lFileModel);
			mSubList.sortByDate(false);
			mSync = pFileModel.getSync();
			mSysUpdated = pFileModel.getSysUpdated();
			mFileName = pFileModel.getFileName();
			mMachineCode = pFileModel.getMachineCode();
			mProduct = pFileModel.getProduct();
			mRevision = pFileModel.getRevision();
			mDate = pFileModel.getDate();
			mNumPrel = pFileModel.getNumPrel();
			mSubType = pFileModel.getSubType();
			lRetVal = this;
		}
		return lRetVal;
	}
	
	public boolean hasSubFiles () {
		return mSubList.size() > 0;
	}

	public String updateFileName () {
		
		mFileName = formatFileName (mFileType, mSubType, mSync, mSysUpdated, mDate, mMachineCode, mNumPrel, mProduct, mRevision);
		return mFileName;
	}
	
	public static String formatFileName (int pFileType, byte pSubType, boolean pSync, boolean pSysUpdated, long pDate, String pMachineCode, int pNumPrel, String pProduct, String pRevision) {
		
		String lFileName = "";

		// Audit names carry sync, date, machine code, numPrel, sub type, product letter and
		// revision. Config names put the system-update flag where audit names have numPrel's
		// position shifted, and carry no numPrel. Any other type yields "".
		if (pFileType == AUDIT_TYPE)
			lFileName = String.format("audit_%s_%s_%s_%s_%s_%c_%s.txt", pSync ? "1" : "0", Long.toString(pDate), pMachineCode, Integer.toString(pNumPrel), Byte.toString(pSubType), ProductTools.getProductType(pProduct), ProductTools.getRevisionVal(pRevision, 1));
		if (pFileType == CONFIG_TYPE)
			lFileName = String.format("config_%s_%s_%s_%s_%s_%c_%s.cfg", pSync ? "1" : "0", !pSysUpdated ? "0" : "1", Long.toString(pDate), pMachineCode, Byte.toString(pSubType), ProductTools.getProductType(pProduct), ProductTools.getRevisionVal(pRevision, 1));
		return lFileName;
	}
}
