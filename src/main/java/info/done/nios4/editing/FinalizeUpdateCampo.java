/*
 * Applies the side values that the editor stored in a field's user info after the user changes
 * that field. For a subtable link it sets the gguid_ companion and copies mapped values from the
 * linked record into other fields. For a tree field it sets the gguid_ companion, and for a
 * geographic position it fills the dat_, lat_ and lng_ companions. Each public method returns at
 * once for any other field type and clears the user info after reading it. The subtable path is
 * recursive: a mapped value landing in another subtable field is finalized in turn, and the names
 * of all changed fields are collected and returned.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class FinalizeUpdateCampo {

    /**
     * Returns the names of the fields it changed. The set is empty for a non-subtable field or a
     * null otherCampiMap.
     */
    public static Set<String> finalizeUpdateCampoSottotabella(SynconeCampo campo,
                                                              Map<String, SynconeCampo> otherCampiMap, Context context,
                                                              Operazionale.DataSource dataSource) {
        Set<String> updatedCampi = new HashSet<>();
        if (campo.getTipoCampo() != SynconeCampo.TIPO_SOTTOTABELLA) {
            return updatedCampi;
        }
        String newJoinedRecordGguid = campo.getUserInfoValueAsString("editor_sottotabella_gguid");
        String newSottosottoRecordGguid = campo.getUserInfoValueAsString("editor_sottotabella_gguid_sub");
        boolean abbinamentiDisattivati = campo.getUserInfoValueAsBoolean("editor_sottotabella_skip_abbinamenti", false);
        // Clearing right after reading means the editor's pending gguids and skip flag are used
        // only once.
        campo.getUserInfo().clear();
        if (otherCampiMap != null) {
            SynconeCampo gguidCampo = otherCampiMap.get("gguid_" + campo.getNomeCampo());
            if (gguidCampo != null) {
                // A gguid from the editor replaces the link. Without one, the link is cleared only
                // when the field itself is empty; otherwise the stored gguid stays. The gguid_
                // field is reported as updated in every case.
                if (StringUtils.isNotBlank(newJoinedRecordGguid)) {
                    gguidCampo.setObj(newJoinedRecordGguid);
                } else if (campo.isEmpty()) {
                    gguidCampo.setObj(null);
                }
                updatedCampi.add(gguidCampo.getNomeCampo());
                // Mappings run from whatever gguid the companion now holds, so a kept link is read
                // again too.
                if (!abbinamentiDisattivati && !gguidCampo.isEmpty() && campo.getJsonParametri() != null) {
                    String joinedTable = campo.getJsonParametri().optString("ntab", null);
                    JSONArray expressions = campo.getJsonParametri().optJSONArray("ABBI");
                    if (joinedTable != null && expressions != null) {
                        // With txt > 0 in the parameters, the field's own name is skipped as a
                        // mapping target, so a mapping onto itself does not overwrite the text
                        // just set.
                        boolean skipSelf = campo.getJsonParametri() != null &&
                                campo.getJsonParametri().optInt("txt") > 0;
                        updatedCampi.addAll(finalizeUpdateCampoSottotabellaAbbinamenti(campo, otherCampiMap, context, dataSource,
                                joinedTable, gguidCampo.getObj().toString(),
                                expressions, skipSelf));
                    }
                }
            }
            // A gguid picked in the nested subtable applies the mappings of the first subtab entry
            // against that record. If subtab or its first entry is missing, getJSONArray or
            // getJSONObject throws, and the step is skipped.
            if (!abbinamentiDisattivati && StringUtils.isNotBlank(newSottosottoRecordGguid) && campo.getJsonParametri() != null) {
                try {
                    JSONObject sottoTabella = campo.getJsonParametri().getJSONArray("subtab").getJSONObject(0);
                    // A blank ntab becomes null so it is treated like a missing name.
                    String sottoTabellaTableNome = StringUtils.defaultIfBlank(sottoTabella.getString("ntab"), null);
                    JSONArray sottoTabellaExpressions = sottoTabella.optJSONArray("ABBI");
                    if (sottoTabellaTableNome != null && sottoTabellaExpressions != null) {
                        updatedCampi.addAll(finalizeUpdateCampoSottotabellaAbbinamenti(campo, otherCampiMap, context, dataSource,
                                sottoTabellaTableNome, newSottosottoRecordGguid, sottoTabellaExpressions, false));
                    }
                } catch (JSONException e) {
                }
            }
        }
        return updatedCampi;
    }

    /**
     * Copies the value the tree editor stored under gguid into gguid_ plus the field name. With no
     * pending value it writes null, which clears the link.
     */
    public static void finalizeUpdateCampoAlbero(SynconeCampo campo, Map<String, SynconeCampo> otherCampiMap) {
        if (campo.getTipoCampo() != SynconeCampo.TIPO_ALBERO) {
            return;
        }
        Object newJoinedRecordGguid = campo.getUserInfo().get("gguid");
        campo.getUserInfo().clear();
        if (otherCampiMap != null) {
            SynconeCampo gguidCampo = otherCampiMap.get("gguid_" + campo.getNomeCampo());
            if (gguidCampo != null) {
                gguidCampo.setObj(newJoinedRecordGguid);
            }
        }
    }

    public static void finalizeUpdateCampoPosizioneGeografica(SynconeCampo campo, Map<String, SynconeCampo> otherCampiMap) {
        if (campo.getTipoCampo() != SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA) {
            return;
        }
        // Both coordinates are read before the user info is cleared below.
        double lat = SynconeCampo.objToDouble(campo.getUserInfo().get("editor_lat"));
        double lng = SynconeCampo.objToDouble(campo.getUserInfo().get("editor_lng"));
        campo.getUserInfo().clear();
        if (otherCampiMap != null) {
            SynconeCampo datCampo = otherCampiMap.get("dat_" + campo.getNomeCampo());
            SynconeCampo latCampo = otherCampiMap.get("lat_" + campo.getNomeCampo());
            SynconeCampo lngCampo = otherCampiMap.get("lng_" + campo.getNomeCampo());
            if (datCampo != null) {
                try {
                    // dat_ gets a JSON text such as {"lat":45.1,"lng":9.2}. JSONObject.put throws
                    // for NaN or infinite doubles, and in that case dat_ is set to the empty
                    // string.
                    JSONObject jObj = new JSONObject();
                    jObj.put("lat", lat);
                    jObj.put("lng", lng);
                    datCampo.setObj(jObj.toString());
                } catch (JSONException e) {
                    datCampo.setObj("");
                }
            }
            // lat_ and lng_ are written only as a pair, when both companions exist.
            if (latCampo != null && lngCampo != null) {
                latCampo.setObj(lat);
                lngCampo.setObj(lng);
            }
        }
    }

    /**
     * Loads the joined record by gguid. For each mapping, it evaluates the FROM expression against
     * that record and writes the text into every local variable of the TO expression that exists
     * in otherCampiMap. Returns the names written, including those from nested subtable
     * finalization.
     */
    private static Set<String> finalizeUpdateCampoSottotabellaAbbinamenti(SynconeCampo campo,
                                                                          Map<String, SynconeCampo> otherCampiMap,
                                                                          Context context,
                                                                          Operazionale.DataSource dataSource,
                                                                          String joinedTable,
                                                                          String joinedGguid,
                                                                          JSONArray expressions,
                                                                          boolean skipSelf) {

        Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
        boolean opened = syncone.openDatabase();
        // joinedValues can be null when no record is found. The FROM text is still evaluated, and
        // only the nested-subtable branch requires a record.
        ContentValues joinedValues = syncone.modelForTable(joinedTable, joinedGguid);
        String campoNome = campo.getNomeCampo();
        Set<String> updatedCampi = new HashSet<>();
        for (int i = 0; i < expressions.length(); i++) {
            JSONObject expression = expressions.optJSONObject(i);
            if (expression != null) {
                // Only the local variable names of the TO expression are targets.
                Set<String> vars = Operazionale.expressionFieldsNames(expression.optString("TO")).get("local");
                for (String var : vars) {
                    if (var.equals(campoNome) && skipSelf) {
                        continue;
                    }
                    SynconeCampo ncampo = otherCampiMap.get(var);
                    if (ncampo != null) {
                        String fromField = expression.optString("FROM");
                        String fromFieldDesc = Operazionale.stringByReplacingVariableDescription(context, fromField, joinedValues, dataSource, null);
                        Timber.v("ABBINAMENTO PER %s.%s: %s.%s -> %s.%s", campo.getNomeTabella(), campoNome, joinedTable, fromField, ncampo.getNomeTabella(), var);
                        // A subtable target other than the field itself gets a pending gguid read
                        // from the joined record. The key is gguid_ followed by the field name
                        // that nomeCampoInChiaveEspressione takes from FROM. The target is then
                        // finalized recursively so its own mappings run too.
                        if (ncampo.getTipoCampo() == SynconeCampo.TIPO_SOTTOTABELLA && !var.equals(campoNome) && joinedValues != null) {
                            String joinedValuesGguidKey = "gguid_" + Operazionale.nomeCampoInChiaveEspressione(fromField);
                            ncampo.getUserInfo().put("editor_sottotabella_gguid", joinedValues.getAsString(joinedValuesGguidKey));
                            ncampo.setObj(fromFieldDesc);
                            updatedCampi.addAll(finalizeUpdateCampoSottotabella(ncampo, otherCampiMap, context,
                                    dataSource));
                        } else if (SynconeUtils.isProbablyTID(fromFieldDesc) && Objects.equals(SynconeCampo.GRUPPI_TIPI_CAMPO.get(ncampo.getTipoCampo()),
                                Integer.valueOf(SynconeCampo.GRUPPO_TIPI_TESTO))) {
                            Date date = SynconeUtils.getDateFromTid(SynconeCampo.objToLong(fromFieldDesc));
                            ncampo.setObj(SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT,
                                    true, false).format(date));
                        } else {
                            // Any other target gets the evaluated FROM text unchanged.
                            ncampo.setObj(fromFieldDesc);
                        }
                        updatedCampi.add(var);
                    }
                }
            }
        }
        // The database is closed only if this call opened it, after any recursive finalization
        // above has run.
        if (opened) {
            syncone.closeDatabase();
        }
        return updatedCampi;
    }
}
