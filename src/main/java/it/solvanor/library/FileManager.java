/*
 * Keeps a list of FileModel entries built from the files of one directory, mDir, which every
 * delete also uses to locate files. initConf and initAudit scan that folder and keep only names
 * matching the config or audit pattern. initConf also reads non-matching files as configuration
 * and renames them to their generated name. With grouping on, models for the same machine and
 * product collapse into one entry whose sublist keeps at most two older files. Sort, find, clean
 * and remove then work on this list, and an entry is dropped only when deleting its file succeeds.
 */
package it.solvanor.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager extends ArrayList<FileModel> {
	
	private String mDir;
	
	public void setDir(String pDir) {
		mDir = pDir;
	}

	/**
	 * Returns true even when the folder can't be listed (listFiles returns null). pAddToSubList
	 * chooses grouping through addWithSubList over a plain add.
	 */
	public boolean initConf (String pDir, boolean pAddToSubList) {
	
		mDir = pDir;
		File lFolder = new File (pDir);
		File[] listOfFiles = lFolder.listFiles();
		if (listOfFiles == null) return true;
		for (File file : listOfFiles) 
			if (file.isFile()) {
				FileModel lFileModel = getAppConfigFileModel(file.getName());
				if (lFileModel != null) {
					if (pAddToSubList)
						addWithSubList (lFileModel);
					else
						add (lFileModel); 
				} else {
					// A file that is not yet correctly named is parsed through ConfFile. It joins
					// the list only if renaming it in mDir to the model's generated name succeeds.
					lFileModel = ConfFile.getFileModel(file.getPath(), 0L, false, false);
					if (lFileModel != null) {
						if (file.renameTo(new File(mDir, lFileModel.getFileName()))) {
							if (pAddToSubList)
								addWithSubList (lFileModel);
							else
								add (lFileModel); 
						}
					}
				}
			}
		return true;
	}

	public boolean initAudit (String pDir) {
	
		mDir = pDir;
		File lFolder = new File (pDir);
		File[] listOfFiles = lFolder.listFiles();
		if (listOfFiles == null) return true;

		for (File file : listOfFiles) 
			if (file.isFile()) {
				FileModel lFileModel = getAppAuditFileModel(file.getName());
				if (lFileModel != null) { 
					add (lFileModel); 
				}
		}
		return true;
	}
	
	private static boolean isValidAppAuditFileName (String pFileName) {
		// The pattern is anchored only at the start, so trailing text after ".txt" still matches
		// here. The 9-part split check in getAppAuditFileModel then rejects such names.
		Pattern lPattern = Pattern.compile("^audit_(\\d+)_(\\d+)_([a-zA-Z0-9]+)_(\\d+)_(\\d+)_([a-zA-Z]{1})_(\\d+)\\.txt");
		Matcher lMatcher = lPattern.matcher(pFileName);
		return lMatcher.find();
	}
	
	public static FileModel getAppAuditFileModel (String pFileName) {
		
		if (!isValidAppAuditFileName(pFileName)) return null;
		
		// Splitting on '_' or '.' turns "audit_1_100_M7_3_0_A_104.txt" into nine parts: audit, 1,
		// 100, M7, 3, 0, A, 104, txt. The pattern keeps '_' and '.' out of every field.
		String[] lSplit = pFileName.split("(_)|(\\.)");
		if (lSplit.length != 9) return null;
		
		String lUpdFlag = lSplit[1];
		String lDate = lSplit[2];
		String lMachineCode = lSplit[3];
		String lNumPrel = lSplit[4];
		String lReadNum = lSplit[5];
		String lProductType = lSplit[6];
		if (lProductType.length() < 1) return null;
		String lRevision = lSplit[7];
		
		int lNumPrel_int = FormatUtils.parseInt(lNumPrel, 0);
		long lDate_long = FormatUtils.parseLong(lDate, 0);
		// Only the digit string "1" sets the flag. "0" or "2" give false.
		boolean lUpdFlag_bool = FormatUtils.parseInt(lUpdFlag, 0) == 1;
		// Read numbers above 127 don't fit a byte, so parseByte falls back to 0.
		byte lReadNum_byte = FormatUtils.parseByte(lReadNum, (byte) 0);
		String lProduct = ProductTools.typeToDescr(lProductType.charAt(0));
		// Revision "104" becomes "1.04".
		lRevision = FormatUtils.getRevisionStr(lRevision);
		
		// The read number becomes the model's sub type, the update flag becomes its sync flag, and
		// audit models are always marked system-updated.
		return new FileModel (pFileName, FileModel.AUDIT_TYPE , lReadNum_byte, lUpdFlag_bool, true, lDate_long, lMachineCode, lProduct, lRevision, lNumPrel_int);
	}
	
	private static boolean isValidAppConfigFileName (String pFileName) {
		Pattern lPattern = Pattern.compile("^config_(\\d+)_(\\d+)_(\\d+)_(\\d+)_(\\d+)_([a-zA-Z]{1})_(\\d+)\\.cfg");
		Matcher lMatcher = lPattern.matcher(pFileName);
		return lMatcher.find();
	}
	
	/**
	 * pName may be a path. Only its last component is matched and parsed.
	 */
	public static FileModel getAppConfigFileModel (String pName) {
		
		File lFile = new File(pName);
		String lFileName = lFile.getName();
		if (!isValidAppConfigFileName(lFileName)) return null;

		Integer lUpdFlag = 0;
		Long lDate = 0L;
		String lMachineCode = "";
		String lRevision = "";
		String lProductType = "";
		String lProduct = "";
		Boolean lSysUpdFlag = false;
		Integer lReadNum = 0;

		// The pattern guarantees six digit runs, read in order: update flag, system-update flag,
		// date, machine code, read number and revision. For "config_1_0_100_42_2_B_105.cfg" this
		// gives sync true, system-updated false, date 100, machine "42", read number 2 and
		// revision "1.05".
		Pattern lPattern = Pattern.compile("(\\d+)");
		Matcher lMatcher = lPattern.matcher(lFileName);
		if (lMatcher.find()){
			lUpdFlag = FormatUtils.parseInt(lMatcher.group(), 0);
			if (lMatcher.find()){
				lSysUpdFlag = FormatUtils.parseInt(lMatcher.group(), 0) == 1;
				if (lMatcher.find()){
					lDate = Long.parseLong(lMatcher.group());
					if (lMatcher.find()){
						lMachineCode = lMatcher.group();
						if (lMatcher.find()){
							lReadNum = FormatUtils.parseInt(lMatcher.group(), 0);
							if (lMatcher.find()){
								lRevision = lMatcher.group();
								lRevision = FormatUtils.getRevisionStr(lRevision);
								// The first underscore followed by a letter is the product field,
								// such as "_B", because every earlier underscore is followed by a
								// digit. charAt(1) takes the letter.
								lPattern = Pattern.compile("(_[a-zA-Z])");
								lMatcher = lPattern.matcher(lFileName);
								if (lMatcher.find()){
									lProductType = lMatcher.group();
									if (lProductType.length() < 2) return null;
									lProduct = ProductTools.typeToDescr(lProductType.charAt(1));
									return new FileModel(lFileName, FileModel.CONFIG_TYPE, lReadNum.byteValue(), lUpdFlag == 1, lSysUpdFlag, lDate, lMachineCode, lProduct, lRevision, 0);
								} 
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Joins pFileModel to the first entry with the same machine and product. compareMachine is
	 * nonzero for any such match, whichever file is newer. Returns pFileModel when it becomes a
	 * new top-level entry. Otherwise it returns the result of addUsingSubList: the model placed in
	 * the sublist, or the head entry after it took the newer fields.
	 */
	public FileModel addWithSubList (FileModel pFileModel) {
		
		FileModel lReturnModel = null;

		if (this.size() == 0) {
			add (pFileModel);
			return pFileModel;
		}

		boolean lFound = false;
		FileModel lModel = null;
		for (int i = 0; i < size() && !lFound; i++) {
			lModel = get(i);
			lFound = lModel.compareMachine(pFileModel) != 0;
			if (lFound)
				lReturnModel = lModel.addUsingSubList (pFileModel, mDir);
		}
		if (!lFound) {
			add (pFileModel);
			return pFileModel;
		}
		
		// delete older files if necessary
		FileManager lSubList = lModel.getSubList();
		if (lSubList.size() > 2) {
			for (int i = lSubList.size() - 1; i >= 2; i--) {
				FileModel lSubModel = lSubList.get(i);
				File lFile = new File(mDir, lSubModel.getFileName());
				if (lFile.delete())
					lSubList.remove(i);
			}
		}
		return lReturnModel;
	}
	
	/**
	 * Returns -1, 0 or 1 from direct comparisons, so a large gap between long dates can't overflow
	 * an int result.
	 */
	public void sortByDate (final boolean pAscending) {
		Collections.sort(this, new Comparator<FileModel>() {
			public int compare(FileModel o1, FileModel o2) {
				if (pAscending) {
					if (o1.getDate() < o2.getDate())     return -1;
					if (o1.getDate() > o2.getDate())     return 1;
					return 0;	
				} 
				if (o1.getDate() > o2.getDate())   return -1;
				if (o1.getDate() < o2.getDate())    return 1;
				return 0;	
			}
		});
	}

	public void sortByMachineCode (final boolean pAscending) {
		Collections.sort(this, new Comparator<FileModel>() {
			public int compare(FileModel o1, FileModel o2) {
				int lRetval = 0;
				// Machine codes are compared as integers. Codes that don't parse, such as
				// alphanumeric audit codes, all count as 0 and tie.
				int lMC1 = FormatUtils.parseInt(o1.getMachineCode(), 0);
				int lMC2 = FormatUtils.parseInt(o2.getMachineCode(), 0);
				if (pAscending) {
					if (lMC1 < lMC2)     lRetval = -1;
					if (lMC1 > lMC2)     lRetval = 1;
					return lRetval;	
				} 
				if (lMC1 > lMC2)     lRetval = -1;
				if (lMC1 < lMC2)     lRetval = 1;
				return lRetval;	
			}
		});
	}

	public void sortByMachineCodeAndDate (final boolean pAscendingMC, final boolean pAscendingDate) {
		Collections.sort(this, new Comparator<FileModel>() {
			public int compare(FileModel o1, FileModel o2) {
				int lRetval = 0;
				int lMC1 = FormatUtils.parseInt(o1.getMachineCode(), 0);
				int lMC2 = FormatUtils.parseInt(o2.getMachineCode(), 0);
				if (pAscendingMC) {
					if (lMC1 < lMC2)     lRetval = -1;
					if (lMC1 > lMC2)     lRetval = 1;
				} else {
					if (lMC1 > lMC2)     lRetval = -1;
					if (lMC1 < lMC2)     lRetval = 1;
				}
				// Date breaks ties only between equal numeric machine codes. Equal dates fall
				// through and return 0.
				if (lRetval == 0) {
					if (pAscendingDate) {
						if (o1.getDate() < o2.getDate())     return -1;
						if (o1.getDate() > o2.getDate())     return 1;
						return 0;	
					} 
					if (o1.getDate() > o2.getDate())   return -1;
					if (o1.getDate() < o2.getDate())    return 1;
				}
				return lRetval;	
			}
		});
	}
	
	public void removeFiles (boolean pFinalize, boolean pCheckSync) {
			
		FileModel lFModel;
		// Iterating backwards keeps remove(i) from shifting entries not yet visited. pFinalize
		// limits removal to selected entries, and pCheckSync limits it to synced ones.
		for (int i = size() - 1; i >= 0; i--) {
			lFModel = get(i);
			if (pFinalize && !lFModel.getSelected())
				continue;
			if (pCheckSync && !lFModel.getSync())
				continue;
			FileManager lSubList = lFModel.getSubList();
			// Sublist files are deleted before the head's file, and without selection or sync
			// checks. They are removed even if the head's delete then fails and the head stays
			// listed.
			if (lSubList.size() > 0)
				lSubList.removeFiles(false, false);
			File lFile = new File (mDir, lFModel.getFileName());
			if (lFile.delete()) remove(i);
		}
	}
	
	/**
	 * Returns true if any file was removed, in this list or in a sublist. pMinutes of -1 skips the
	 * age test. Dates are in seconds, like lTimeNow.
	 */
	public boolean cleanFileList (int pMinutes, boolean pCheckSync) {
		
		boolean lChanges = false;
		FileModel lFModel;
		long lTimeNow = System.currentTimeMillis() / 1000;
		for (int i = size() - 1; i >= 0; i--) {
			lFModel = get(i);
			long lDate = lFModel.getDate();
			if (pMinutes != -1)
				if (lDate + pMinutes * 60 > lTimeNow) continue;
			if (pCheckSync && !lFModel.getSync())
				continue;
			// The sublist is cleaned with the same age limit but no sync check.
			if (lFModel.hasSubFiles() && lFModel.getSubList().cleanFileList(pMinutes, false))
				lChanges = true;
			File lFile = new File (mDir, lFModel.getFileName());
			if (lFile.delete()) {
				lChanges = true;
				remove(i);
			}
		}
		return lChanges;
	}
	
	/**
	 * Matches on equal machine code and exact date, and returns the first hit in list order, or
	 * null.
	 */
	public FileModel findFile (FileModel pFileModel) {
		
		FileModel lModel;
		for (int i = 0; i < size(); i++) {
			lModel = get(i);
			if (lModel.compare(pFileModel.getMachineCode(), pFileModel.getDate()))
				return lModel;
		}
		return null;
	}

	/**
	 * Matches on machine code alone and returns the first entry in the current order.
	 */
	public FileModel findFile (String pMachineCode) {
		
		FileModel lModel;
		for (int i = 0; i < size(); i++) {
			lModel = get(i);
			if (lModel.getMachineCode().compareTo(pMachineCode) == 0)
				return lModel;
		}
		return null;
	}

	/**
	 * Looks only at top-level entries, not their sublists.
	 */
	public boolean hasFileToSync() {

		for (FileModel lModel: this)
			if (!lModel.getSync())
				return true;
		
		return false;
	}
}
