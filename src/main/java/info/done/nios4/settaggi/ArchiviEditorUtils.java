/*
 * Dialogs and database operations for the archives of a table. Creating shows a name dialog,
 * validates the name with controllaNomeArchivio, then writes a so_archives record whose index is
 * one more than the table's highest. Deleting moves the archive's records to index 0 and kills its
 * so_archives record. svuotaCestino kills records with eli = 1 and their rows in linked tables.
 * The three writing methods call openDatabase first, close only when it returned true, and flag an
 * automatic sync after changes.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.done.nios4.R;
import info.done.nios4.editing.Ripartitore;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeArchive;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public final class ArchiviEditorUtils {

    /**
     * Receives the arcindex assigned to the newly created archive.
     */
    public interface Callback {
        void onCompleted(int indiceArchivio);
    }

    /**
     * Variant that lets the user pick the table from a list.
     */
    public static void creaArchivio(final Context context, final Syncone sync, final Callback callback) {
        creaArchivio(context, sync, null, callback);
    }

    /**
     * With pTableName null the dialog offers a table spinner; otherwise the picker is hidden and
     * that table is used. The callback may be null and runs only after a valid name has been
     * saved.
     */
    public static void creaArchivio(final Context context, final Syncone sync, final String pTableName, final Callback callback) {
        // Creo la lista di tutte le tabelle possibili
        final List<String> tabelleNomi = new ArrayList<>();
        if (pTableName == null) {
            // Lists tables from so_tables, skipping names that start with so_ or end with _rows.
            // The backslash escapes make the underscore literal instead of a LIKE single-character
            // wildcard. Blank names are listed as "?".
            List<ContentValues> tabelle =
                    sync.modelForTable("so_tables",
                            new String[]{"tablename"},
                            "tablename", true,
                            "tablename NOT LIKE 'so\\_%' ESCAPE '\\' AND tablename NOT LIKE '%\\_rows' ESCAPE '\\'",
                            null, new String[]{"tablename"});
            for (int i = 0; i < tabelle.size(); i++)
                tabelleNomi.add(StringUtils.defaultIfBlank(tabelle.get(i).getAsString("tablename"), "?"));
        }

        // Costruisco l'alert dialog
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_crea_archivio, null);
        final EditText nome = dialogView.findViewById(R.id.nome);
        final Spinner tabella = dialogView.findViewById(R.id.tabella);

        if (pTableName == null) {
            // tabelleNomi keeps the spinner's order, so the selected position indexes straight
            // into it when the user confirms.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_like_edit, tabelleNomi);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tabella.setAdapter(dataAdapter);
        } else {
            dialogView.findViewById(R.id.tabella_wrapper).setVisibility(View.GONE);
        }

        final DialogInterface.OnClickListener dialogPositiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed before it is checked and saved. A name that fails the check
                // shows an error dialog, and no archive is created.
                String nuovoNome = nome.getText().toString().trim();
                String tableName = pTableName;
                if (tableName == null)
                    tableName = tabelleNomi.get(tabella.getSelectedItemPosition());
                if (ArchiviEditorUtils.controllaNomeArchivio(context, sync, tableName, nuovoNome)) {
                    int indiceArchivio = creaArchivio(sync, tableName, nuovoNome);
                    if (callback != null)
                        callback.onCompleted(indiceArchivio);
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ARCHIVI_NUOVO);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.setPositiveButton(R.string.OK, dialogPositiveButtonListener);

        final AlertDialog dialog = builder.create();
        // Pressing Done on the keyboard runs the same confirm logic. The dialog is dismissed by
        // hand because this path does not go through its button.
        final TextView.OnEditorActionListener il = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialogPositiveButtonListener.onClick(dialog, 0);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        };
        nome.setOnEditorActionListener(il);
        dialog.show();
    }

    /**
     * Example: if the table already has archives with indexes 1, 2 and 5, the new one gets 6; with
     * none it gets 1. The record is built against the so_fields definitions for so_archives, with
     * a random gguid and the next ind value.
     */
    public static int creaArchivio(final Syncone sync, final String tableName, final String archiveName) {
        boolean opened = sync.openDatabase();

        // Cerco l'indice che userò per il nuovo archivio
        int indiceArchivio = 0;
        for (SynconeArchive archive : SynconeArchive.getArchivesForTable(sync, tableName)) {
            if (archive.getIndex() > indiceArchivio)
                indiceArchivio = archive.getIndex();
        }
        indiceArchivio++;

        // Creo il record
        ContentValues rec = new ContentValues();
        rec.put("tablename", tableName);
        rec.put("archivename", archiveName);
        rec.put("arcindex", indiceArchivio);
        rec.put("ind", SynconeUtils.getNextInd(sync, "so_archives"));

        // Salvo il nuovo archivio
        final List<ContentValues> fields = sync.modelForTable(
                "so_fields",
                null, null, "tablename LIKE ?", new String[]{"so_archives"}
        );
        sync.updateRecords("so_archives", Collections.singletonList(SynconeUtils.recordToContentValues(
                SynconeUtils.buildRecord(SynconeUtils.randomGguid(), fields, rec, null).values())));

        sync.flagAutoSync();

        if (opened)
            sync.closeDatabase();

        return indiceArchivio;
    }

    /**
     * Records of the table in this archive are not deleted; their arc is set to 0, and only then
     * is the matching so_archives row killed. Each step flags a sync only when it found something
     * to change.
     */
    public static void eliminaArchivio(final Syncone sync, final String tableName, final int archiveIndex) {
        boolean opened = sync.openDatabase();

        List<ContentValues> records = sync.modelForTable(
                tableName,
                null,
                null,
                "arc = ?",
                new String[]{String.valueOf(archiveIndex)});
        if (!records.isEmpty()) {
            for (ContentValues record : records)
                record.put("arc", 0);
            sync.updateRecords(tableName, records);
            sync.flagAutoSync();
        }

        // Elimino il record in so_archives
        final ContentValues archivio = Syncone.getFirst(sync.modelForTable(
                "so_archives",
                null, null,
                "tablename LIKE ? AND arcindex = ?",
                new String[]{tableName, String.valueOf(archiveIndex)}
        ));
        if (archivio != null) {
            sync.killRecords("so_archives", Collections.singletonList(archivio));
            sync.flagAutoSync();
        }

        if (opened)
            sync.closeDatabase();
    }

    /**
     * Removes the table's records whose eli is 1, then the rows that point at them in linked
     * tables.
     */
    public static void svuotaCestino(final Syncone sync, final String tableName) {
        boolean opened = sync.openDatabase();

        final List<ContentValues> daEliminare = sync.modelForTable(
                tableName,
                null,
                null,
                "eli = 1",
                null);
        sync.killRecords(tableName, daEliminare);
        sync.flagAutoSync();

        // Elimino le aggiuntive ed i ripartitori
        if (!daEliminare.isEmpty()) {
            // Linked tables come from two sources: the additionals_tables array in the table's
            // parameters and each ripartitore's tabella aggiuntiva. The set drops duplicates, and
            // blank names are skipped.
            final ContentValues contentValues = Syncone.getFirst(sync.modelForTable(
                    "so_tables",
                    null, null,
                    "tablename LIKE ?",
                    new String[]{tableName}));
            if (contentValues != null) {
                final SynconeTable tabella = new SynconeTable(contentValues);
                Set<String> tabelleAggiuntive = new HashSet<>();
                JSONArray additionalTables = tabella.getParametriOrEmpty().optJSONArray("additionals_tables");
                if (additionalTables != null) {
                    for (int i = 0; i < additionalTables.length(); i++) {
                        final String tn = additionalTables.optString(i);
                        if (StringUtils.isNotBlank(tn))
                            tabelleAggiuntive.add(tn);
                    }
                }
                for (Ripartitore ripartitore : Ripartitore.getRipartitoriFromTabella(tabella)) {
                    if (StringUtils.isNotBlank(ripartitore.getTabellaAggiuntiva()))
                        tabelleAggiuntive.add(ripartitore.getTabellaAggiuntiva());
                }
                for (String tableNameAdd : tabelleAggiuntive) {
                    List<ContentValues> daEliminareAdd = new ArrayList<>();
                    // Child rows match when their gguidp equals a removed record's gguid, with one
                    // query per removed record; e.g. 3 removed records and 2 linked tables make 6
                    // queries.
                    for (ContentValues record : daEliminare) {
                        daEliminareAdd.addAll(sync.modelForTable(
                                tableNameAdd,
                                null,
                                null,
                                "gguidp LIKE ?",
                                new String[]{record.getAsString("gguid")}));
                    }
                    sync.killRecords(tableNameAdd, daEliminareAdd);
                    sync.flagAutoSync();
                }
            }
        }

        if (opened)
            sync.closeDatabase();
    }


    /**
     * Rejects a blank name, or one equal to an existing archive name of the same table ignoring
     * case after trimming, so " Clienti " clashes with "clienti". Each rejection shows its own
     * message dialog, so callers only need to check the result.
     */
    public static boolean controllaNomeArchivio(final Context context, final Syncone sync, final String tableName, final String archiveNameToCheck) {
        if (StringUtils.isBlank(archiveNameToCheck)) {
            showInvalidMessage(context, R.string.INVALID_MSG_EMPTY);
            return false;
        }
        // Controllo di non avere nomi duplicati
        for (SynconeArchive archive : SynconeArchive.getArchivesForTable(sync, tableName)) {
            // A null or blank stored name becomes empty and cannot match, because blank candidates
            // were already rejected above.
            String archiveName = StringUtils.defaultIfBlank(archive.getNome(), "");
            if (archiveName.trim().equalsIgnoreCase(archiveNameToCheck.trim())) {
                showInvalidMessage(context, R.string.INVALID_MSG_ALREADY_USED);
                return false;
            }
        }
        return true;
    }

    /**
     * Shows only the message and an OK button with no action of its own.
     */
    private static void showInvalidMessage(Context context, final int msgId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }

}
