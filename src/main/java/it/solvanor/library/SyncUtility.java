package it.solvanor.library;

import android.util.Log;

import it.solvanor.paytools.PaytoolsApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * mErrCode, mUpdated and the downloaded data reflect only the most recent call on this instance.
 */
public class SyncUtility {
    private int                 mErrCode;           // codice ultimo errore
    private boolean             mUpdated;           // true se l'ultima operazione ha modificato dati

    private String              mToken;
    private String              mUserData;
    private ArrayList<String>   mMachineList;


    public boolean         getUpdated() { return(mUpdated); }
    public String          getToken() { return(mToken); }
    public String          getUserData() { return(mUserData); }
    public ArrayList<String> getMachineList() { return(mMachineList); }


    //-----------------------------------------------------------------------------------------------------------------
    // Effettua la sincronizzazione dei file audit locali con il cloud. Ritorna TRUE se la sincronizzazione e' avvenuta
    // correttamente (eventualmente la directory era vuota), altrimenti FALSE (e, in genere, mErrCode avra' il codice
    // dell'errore specifico)
    //-----------------------------------------------------------------------------------------------------------------
    public boolean  syncAuditDir(String auditPath, String token) {
        mUpdated = false;

        FileManager fileManager = new FileManager();
        // Files already marked as synced are skipped, so running this again uploads only what is
        // still pending.
        fileManager.initAudit(auditPath);

        boolean result = true;
        for (FileModel fileModel: fileManager) {
            if (fileModel.getSync())
                continue;

            // A failure with mErrCode 200 happened after the upload (unaccepted result code or
            // failed rename). Such a failure does not make the result false.
            if (syncAuditFile(auditPath, fileModel, token))
                mUpdated = true;
            else if (mErrCode != 200)           // file scartato solo per file mancante e' OK
                result = false;
        }
        // Cancella i records di sincronizzazione piu' vecchi del periodo di mantenimento
        if (fileManager.cleanFileList(PaytoolsApp.FILE_MANTAIN_MINUTES, true))
            mUpdated = true;

        return(result);
    }


    //------------------------------------------------------------------------------------------------
    // Aggiorna la data dell'ultima sincronizzazione nel file "SyncData.txt" della directory 'dirAudit'
    // Ritorna true, oppure false se sono stati segnalati errori
    //------------------------------------------------------------------------------------------------
    public boolean  updateSyncFile(String dirAudit) {
        File SyncFileStat = new File(dirAudit, "SyncData.txt");
        // timeStampToDate receives seconds, hence the division by 1000. The file is overwritten,
        // not appended to.
        String dateStr = FormatUtils.timeStampToDate(System.currentTimeMillis() / 1000, true);
        try (FileOutputStream outSyncFile = new FileOutputStream(SyncFileStat.getPath(), false)) {
            outSyncFile.write(dateStr.getBytes());
            return (true);
        }
        catch (IOException e) {
        }

        return (false);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Trasmette un singolo file audit al cloud e, se riuscito, lo rinomina localmente come sincronizzato.
    // Ritorna TRUE se riesce, altrimenti FALSE (mErrCode contiene il codice HTTP dell'upload)
    //-----------------------------------------------------------------------------------------------------------------
    public boolean  syncAuditFile(String auditPath, FileModel fileInModel, String token) {
        // Trasmette un file al cloud
        WebRequest webRequest = new WebRequest();

        String localFileName = fileInModel.getFileName();
        File uploadFile = new File(auditPath, localFileName);
        // Built from date, machine code, numPrel and subtype. For example 1700000000, "M01", 3, 2
        // gives "audit_1700000000_M01_3_2.txt".
        String cloudFileName = String.format("audit_%s_%s_%s_%s.txt",
                Long.toString(fileInModel.getDate()),
                fileInModel.getMachineCode(),
                Integer.toString(fileInModel.getNumPrel()),
                Integer.toString(fileInModel.getSubType()));

        System.out.println("App File Name: " + localFileName);
        System.out.println("Cloud File Name: " + cloudFileName);

        // The boolean flag is true for every product type except 'U'.
        mErrCode = webRequest.upload("https://cloud.example", token, uploadFile, cloudFileName, ProductTools.getProductType(fileInModel.getProduct()) != 'U', true);
        if (mErrCode == 200) {
            int resultCode = webRequest.getUploadResultCode();
            // Result codes 0 and 6 both count as accepted.
            if (resultCode == 0 || resultCode == 6) {
                // Upload riuscito. Ora cambia il nome del file locale marcandolo come sincronizzato
                fileInModel.setSync(true);
                String toFilePath = fileInModel.updateFileName();
                if (uploadFile.renameTo(new File(auditPath, toFilePath)) == false) {
                    fileInModel.setSync(false);
                    fileInModel.updateFileName();
                    return (false);
                }
                return (true);
            }
        }
        return (false);
    }


    /**
     * Scarica la lista dei configs e aggiorna la fileList locale
     * @param tmpPath
     * @param confPath
     * @param fileManager
     * @param token
     * @return true se e' avvenuto tutto correttamente, false altrimenti. In mErrCode dovrebbe esserci l'errore riscontrato
     */
    public boolean  dowloadConfigList(String tmpPath, String confPath, FileManager fileManager, String token) {
        mUpdated = false;

        WebRequest webRequest = new WebRequest();
        // On an early return mUpdated stays false and fileManager is not touched.
        if ((mErrCode = webRequest.filelist("https://cloud.example", token, (byte) 1, true, "")) != 200)
            return(false);
        FileManager fileCloudManager = webRequest.getFileList((byte) 1, true);
        if (fileCloudManager == null)
            return(false);

        // localFileModel puo' trovarsi:
        //  - sincronizzato ma non piu presente sul cloud: da cancellare anche localmente
        //  - presente sul cloud ma con stato SysUpdated diverso: da rinominare con il nuovo stato
        int size = fileManager.size();
        // Iterating backwards keeps remove(index) from shifting entries not yet visited.
        for (int index = size - 1; index >= 0; index--) {
            FileModel localFileModel = fileManager.get(index);
            FileModel cloudFileModel = fileCloudManager.findFile(localFileModel);
            if (cloudFileModel != null) {
                // Trovato: non va scaricato. Se lo stato SysUpdated e' diverso, rinomina il file locale
                cloudFileModel.setSync(true);
                if (localFileModel.getSysUpdated() != cloudFileModel.getSysUpdated()) {
                    boolean savedSysUpdated = localFileModel.getSysUpdated();
                    File oldLocalFile = new File(confPath, localFileModel.getFileName());
                    localFileModel.setSysUpdated(cloudFileModel.getSysUpdated());
                    String fileToRename = localFileModel.updateFileName();
                    if (oldLocalFile.renameTo(new File(confPath, fileToRename)) == false) {
                        localFileModel.setSysUpdated(savedSysUpdated);
                        localFileModel.updateFileName();
                    }
                    // mUpdated is set even when the rename failed and the model was reverted.
                    mUpdated = true;
                }
            }
            else if (localFileModel.getSync()) {            // File non piu' esistente sul cloud
                File oldLocalFile = new File(confPath, localFileModel.getFileName());
                // The local entry is removed from the list only when the file was actually
                // deleted.
                if (oldLocalFile.delete()) {
                    fileManager.remove(index);
                    mUpdated = true;
                }
            }
        }

        for (FileModel cloudFileModel: fileCloudManager) {
            if (cloudFileModel.getSync())           // Escluso perche' gia' presente localmente
                continue;

            // Downloda il file in tmpPath
            if (!isPlainFileName(cloudFileModel.getFileName()))
                continue;
            // A failed download skips only this file. mErrCode keeps the last code, but the method
            // still returns true.
            if ((mErrCode = webRequest.download("https://cloud.example", token, cloudFileModel.getFileName())) != 200)
                continue;
            File tempDowloadFile = new File(tmpPath, cloudFileModel.getFileName());
            if (!webRequest.saveFile(tempDowloadFile))
                continue;

            // The local name comes from the parsed model, not from the cloud name. Files that
            // cannot be parsed are discarded.
            FileModel readFileModel = ConfFile.getFileModel(tempDowloadFile.getPath(), cloudFileModel.getDate(), true, cloudFileModel.getSysUpdated());
            if (readFileModel == null) {
                deleteFile(tempDowloadFile);
                continue;
            }

            try {
                PaytoolsApp.copyFile(tempDowloadFile, new File(confPath, readFileModel.getFileName()));
                // The temporary file is deleted after the copy, whether the copy succeeded or
                // failed. The model is added only after a successful copy.
                deleteFile(tempDowloadFile);
            }
            catch (IOException e) {
                deleteFile(tempDowloadFile);            // Copia fallita, cancella il file temporaneo
                continue;
            }

            fileManager.add(readFileModel);
            mUpdated = true;
        }

        return(true);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Trasmette al cloud i file di configurazione locali non ancora sincronizzati (escluso il sottotipo 1).
    // Ritorna TRUE se tutto e' avvenuto correttamente, altrimenti FALSE (e, in genere, mErrCode avra' il codice
    // dell'errore specifico)
    //-----------------------------------------------------------------------------------------------------------------
    public boolean  uploadConfigList(String configPath, FileManager fileManager, String token) {
        mUpdated = false;

        boolean result = true;
        for (FileModel fileModel: fileManager) {
            // Files already synced and subtype 1 are never uploaded.
            if (fileModel.getSync() || fileModel.getSubType() == 1)
                continue;

            if (uploadConfigFile(configPath, fileModel, token))
                mUpdated = true;
            else if (mErrCode != 200)
                result = false;
        }
        return(result);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Trasmette un singolo file di configurazione al cloud e, se riuscito, lo rinomina localmente come sincronizzato.
    // Ritorna TRUE se riesce, altrimenti FALSE (mErrCode contiene il codice HTTP dell'upload)
    //-----------------------------------------------------------------------------------------------------------------
    public boolean  uploadConfigFile(String configPath, FileModel fileInModel, String token) {
        // Trasmette un file al cloud
        WebRequest webRequest = new WebRequest();

        String localFileName = fileInModel.getFileName();
        File uploadFile = new File(configPath, localFileName);
        // For example, date 1700000000 and machine "M01" give "config_1700000000_M01.cfg".
        String cloudFileName = String.format("config_%s_%s.cfg", Long.toString(fileInModel.getDate()), fileInModel.getMachineCode());

        System.out.println("App File Name: " + localFileName);
        System.out.println("Cloud File Name: " + cloudFileName);

        mErrCode = webRequest.upload("https://cloud.example", token, uploadFile, cloudFileName, true, true);
        if (mErrCode == 200) {
            int resultCode = webRequest.getUploadResultCode();
            if (resultCode == 0 || resultCode == 6) {
                // Upload riuscito. Ora cambia il nome del file locale marcandolo come sincronizzato
                fileInModel.setSync(true);
                String toFilePath = fileInModel.updateFileName();
                if (uploadFile.renameTo(new File(configPath, toFilePath)) == false) {
                    fileInModel.setSync(false);
                    fileInModel.updateFileName();
                    return (false);
                }
                return (true);
            }
        }

        return (false);
    }


    /**
     * Accepts only a single path component. Null, empty, "." and ".." are rejected.
     */
    private static boolean  isPlainFileName(String name) {
        return (name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name));
    }


    /**
     * Failures are logged, not thrown, so a missing file is tolerated.
     */
    private static boolean  deleteFile(File file) {
        if (!file.delete()) {
            Log.d("Dddcmp", "Error deleting temporary file");
            return (false);
        }
        return (true);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Effettua l'autenticazione sul cloud e scarica i dati utente e la lista delle macchine.
    // Ritorna 200 se tutto e' avvenuto correttamente, altrimenti il codice dell'errore (401 se il token e' vuoto)
    //-----------------------------------------------------------------------------------------------------------------
    public int  authenticate(String email, String password) {
        WebRequest webRequest = new WebRequest();

        // Stops at the first failing step. Values fetched by earlier steps stay in the fields.
        mErrCode = webRequest.authenticate("https://cloud.example", email, password);
        if (mErrCode != 200)
            return (mErrCode);

        mToken = webRequest.getToken();
        // An empty token is reported as 401 without calling the user endpoint.
        if (mToken.isEmpty())
            return (401);

        // Download user info
        mErrCode = webRequest.user("https://cloud.example", mToken);
        if (mErrCode != 200)
            return (mErrCode);
        mUserData = webRequest.getResponse();

        // Download macchina
        mErrCode = webRequest.macchine("https://cloud.example", mToken);
        if (mErrCode != 200)
            return (mErrCode);
        mMachineList = webRequest.getMachineList();
        return (200);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Aggiorna sul cloud la data della macchina indicata. Ritorna 200 se riesce, altrimenti il codice dell'errore
    //-----------------------------------------------------------------------------------------------------------------
    public int      updateMacchina(String machineCode, long timestamp, String token) {
        mUpdated = false;

        WebRequest webRequest = new WebRequest();
        mErrCode = webRequest.updateMacchina("https://cloud.example", token, machineCode, timestamp);
        if (mErrCode != 200)
            return (mErrCode);

        // mUpdated takes the server's result only after an HTTP 200.
        mUpdated = webRequest.getUpdateMacchinaResult();
        return (200);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Decodifica il file di registro delle macchine da aggiornare sul cloud. Se il file non esiste, torna un FileManger con zero elementi.
    // Se 'newMachine' non e' vuota e 'newDate' non e' zero, la macchina viene inserita (o aggiornata) con la data 'newDate'
    //-----------------------------------------------------------------------------------------------------------------
    private FileManager getMachineToUpdateList(String configPath, String newMachine, long newDate) {
        final String fileName = "machine_to_update.txt";
        File machineFile = new File(configPath, fileName);
        FileManager machineList = new FileManager();

        // Insertion happens only when newMachine is non-empty and newDate is non-zero. A null
        // newMachine throws.
        boolean insertMachine = !(newMachine.isEmpty() || newDate == 0);
        boolean machineFound = false;
        // A missing or unreadable file yields an empty list or the lines read so far, because
        // IOException is swallowed.
        try (BufferedReader reader = new BufferedReader(new FileReader(machineFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Split the lines on _
                String[] words = line.split("_");
                if (words.length < 2)
                    continue;
                // Every line for newMachine collapses into one entry carrying newDate. Duplicates
                // of other machines are kept.
                if (insertMachine && (words[1].compareTo(newMachine) == 0)) {
                    if (machineFound == false)
                        machineList.add(new FileModel((byte) 1, "", newDate, words[1]));
                    machineFound = true;
                    continue;
                }
                // An unparsable date becomes 0.
                machineList.add(new FileModel((byte) 1, "", FormatUtils.parseLong(words[0], 0), words[1]));
            }
        }
        catch (IOException e) {
        }

        if (insertMachine) {
            if (machineFound == false)         // Macchina non trovata tra quella salvate, l'aggiunge
                machineList.add(new FileModel((byte) 1, "", newDate, newMachine));
        }

        return (machineList);
    }

    //------------------------------------------------------------------------------------------------
    // Cancella il file di sincronizzazione e, se richiesto, il file delle macchine da aggiornare
    //------------------------------------------------------------------------------------------------
    public static void deleteSyncFiles(String configPath, boolean deleteMachineFile) {
        // The machine file is kept unless deleteMachineFile is true.
        deleteFile(new File(configPath, "SyncData.txt"));
        if (deleteMachineFile)
            deleteFile(new File(configPath, "machine_to_update.txt"));
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Rigenera il file delle macchine da aggiornare sul cloud (machine_to_update.txt) con la lista passata come argomento
    //-----------------------------------------------------------------------------------------------------------------
    private boolean createMachineToUpdateFile(String configPath, FileManager machineList) {
        final String fileName = "machine_to_update.txt";
        File machineFile = new File(configPath, fileName);

        // Overwrites the file with one "<date>_<machine>\r\n" line per entry, for example
        // "1700000000_M01". This is the same format getMachineToUpdateList parses.
        try (FileOutputStream outMachineFile = new FileOutputStream(machineFile.getPath(), false)) {
            for (FileModel fileModel : machineList)
                outMachineFile.write((Long.toString(fileModel.getDate()) + "_" + fileModel.getMachineCode() + "\r\n").getBytes());
        }
        catch (IOException e) {
            return (false);
        }
        return (true);
    }


    //------------------------------------------------------------------------------------------------
    // Registra una macchina da aggiornare sul cloud nel file machine_to_update.txt
    //------------------------------------------------------------------------------------------------
    public boolean signMachineToUpdate(String path, String newMachine, long newDate) {
        FileManager machineList = getMachineToUpdateList(path, newMachine, newDate);
        if (machineList == null)
            return (false);
        if (!createMachineToUpdateFile(path, machineList))
            return (false);
        return (true);
    }


    //------------------------------------------------------------------------------------------------
    // Aggiorna sul cloud le macchine registrate e riscrive il file con quelle rimaste da aggiornare
    //------------------------------------------------------------------------------------------------
    public boolean updateMachines(String path, String token) {
        FileManager machineList = getMachineToUpdateList(path, "", 0);
        int size = machineList.size();
        // Iterating backwards keeps remove(index) safe. Entries answered with 200 or 500 are
        // dropped; any other code keeps the entry for a later retry.
        for (int index = size - 1; index >= 0; index--) {
            FileModel fileModel = machineList.get(index);
            mErrCode = updateMacchina(fileModel.getMachineCode(), fileModel.getDate(), token);
            if ((mErrCode == 200) || (mErrCode == 500)) {       // 500 errore di accesso a dati
                machineList.remove(index);
            }
        }

        // The file is rewritten even when every entry failed, so pending machines survive.
        createMachineToUpdateFile(path, machineList);
        // Reflects only the code of the last processed entry, which is the first line of the file.
        // With an empty list, mErrCode keeps its previous value.
        if ((mErrCode == 200) || (mErrCode == 500))
            return (true);
        return (false);
    }


    //------------------------------------------------------------------------------------------------
    // Invia al cloud l'accettazione dei termini. Ritorna l'esito riportato dal cloud
    //------------------------------------------------------------------------------------------------
    public boolean acceptTerms(Boolean termsAccepted, Boolean installModel, String token) {
        mUpdated = false;

        WebRequest webRequest = new WebRequest();
        mErrCode = webRequest.acceptterms("https://cloud.example", token, termsAccepted, installModel);
        if (mErrCode != 200)
            return (false);

        // The return value is the server's answer, and it is false whenever the HTTP code is not
        // 200.
        mUpdated = webRequest.getAcceptTermsResult();
        return (mUpdated);
    }

}
