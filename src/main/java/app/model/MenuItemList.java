/*
 * Turns an ordered list of numeric menu ids into menu entries, one MenuItem3 per recognized id,
 * each paired with its title, detail text and icon resources. The constructor walks the ids once,
 * picks resources in a switch and appends each entry to this list itself, so the entry order
 * follows the input order. For ids 400 and 480 it also reads the app-wide settings and may start
 * the entry's badge load against the given activity.
 */
package app.model;

import android.app.Activity;

import de.bravonor.baumobil.R;

import java.util.ArrayList;

import state.AppState;

/**
 * Being an ArrayList itself, the finished object is the collection of entries; the constructor
 * fills it directly through add.
 */
public class MenuItemList extends ArrayList<MenuItem3>
{
    /**
     * Holds the caller's list reference, not a copy, so later changes to that list do not alter
     * the entries already built.
     */
    private ArrayList<Integer> itemIds = null;

    /**
     * Ids without a matching case produce no entry, and duplicate ids produce duplicate entries.
     * Example: ids [100, 999, 480] yield two entries, the item for 100 and the item for 480, with
     * 999 skipped. A null list, or a null element when it is unboxed into i, throws a
     * NullPointerException.
     */
    public MenuItemList(ArrayList<Integer> itemIds, Activity activity)
    {
        super();
        this.itemIds = itemIds;

        for (int i : itemIds)
        {
            MenuItem3 item = null;

            switch (i)
            {
                // Both ids get the same resources, but each entry keeps the id it was created
                // with, so getItemId still tells them apart.
                case 50:
                case 150:
                    item = new MenuItem3(i, R.string.main_Anmeldung_title, R.string.main_Anmeldung_detail, R.drawable.ic_task_external);
                    break;

                case 100:
                    item = new MenuItem3(i, R.string.main_Stundenerfassung_title, R.string.main_Stundenerfassung_detail, R.drawable.ic_stundenerfassung);
                    break;

                case 200:
                    item = new MenuItem3(i, R.string.main_Zulagen_title, R.string.main_Zulagen_detail, R.drawable.ic_zulagenerfassung);
                    break;

                case 300:
                    item = new MenuItem3(i, R.string.main_Stundeninfo_title, R.string.main_Stundeninfo_detail, R.drawable.ic_stundeninfo);
                    break;

                case 310:
                    item = new MenuItem3(i, R.string.main_Monatsuebersicht_title, R.string.main_Monatsuebersicht_detail, R.drawable.ic_stunden_monat);
                    break;

                case 400:

                    // The detail text and the badge load depend on whether the settings' menu
                    // button ids contain 460, 480 or 470. Example: with button ids [400, 470] the
                    // entry uses detail2 and may load a badge; with [400] alone it uses the plain
                    // detail and its badge stays 0.
                    if (AppState.getSettings().getMenuButtonIds().contains(460) ||
                            AppState.getSettings().getMenuButtonIds().contains(480) ||
                            AppState.getSettings().getMenuButtonIds().contains(470))
                    {
                        item = new MenuItem3(i, R.string.main_Geraeteerfassung_title, R.string.main_Geraeteerfassung_detail2, R.drawable.ic_geraete_menu);

                        if (AppState.getSettings() != null)
                        {
                            // A badge is only requested when the configured server string is
                            // non-empty; -1 is held as the badge until the task's result replaces
                            // it.
                            if (AppState.getSettings().getServer().length() > 0)
                            {
                                item.loadBadge(-1, activity);
                            }
                        }
                    }
                    else
                    {
                        item = new MenuItem3(i, R.string.main_Geraeteerfassung_title, R.string.main_Geraeteerfassung_detail, R.drawable.ic_geraete_menu);
                    }
                    break;

                case 640:
                    item = new MenuItem3(i, R.string.main_GeraeteVeraenderung_title, R.string.main_GeraeteVeraenderung_detail, R.drawable.main_btn_veraenderung);
                    break;

                case 610:
                    item = new MenuItem3(i, R.string.menu_geraetezugang_title, R.string.menu_geraetezugang_detail, R.drawable.ic_bulldozer_add);
                    break;

                case 611:
                    item = new MenuItem3(i, R.string.menu_geraeteabgang_title, R.string.menu_geraeteabgang_detail, R.drawable.ic_bulldozer_cancel);
                    break;

                case 612:
                    item = new MenuItem3(i, R.string.menu_geraetemeldung_title, R.string.menu_geraetemeldung_detail, R.drawable.ic_bulldozer_ok);
                    break;

                case 613:
                    item = new MenuItem3(i, R.string.menu_geraetehistorie_title, R.string.menu_geraetehistorie_detail, R.drawable.ic_bulldozer_query);
                    break;

                case 630:
                    item = new MenuItem3(i, R.string.menu_freimeldung_title, R.string.menu_freimeldung_detail, R.drawable.ic_bulldozer_flag);
                    break;

                case 650:
                    item = new MenuItem3(i, R.string.main_Materialerfassung_title, R.string.main_Materialerfassung_detail, R.drawable.ic_material_erfassung);
                    break;

                case 660:
                    item = new MenuItem3(i, R.string.main_GeraeteTransfer_out_title, R.string.main_GeraeteTransfer_out_detail, R.drawable.ic_geraetetransfer_abgang);
                    break;

                case 661:
                    item = new MenuItem3(i, R.string.main_GeraeteTransfer_in_title, R.string.main_GeraeteTransfer_in_detail, R.drawable.ic_geraetetransfer_zugang);
                    break;

                case 662:
                    item = new MenuItem3(i, R.string.main_GeraeteTransfer_time_title, R.string.main_GeraeteTransfer_time_detail, R.drawable.ic_geraetetransfer_historie);
                    break;

                case 800:
                    item = new MenuItem3(i, R.string.main_NachunternehmerErfassung_title, R.string.main_NachunternehmerErfassung_detail, R.drawable.ic_people_engineer);
                    break;

                case 850:                                                                   // Werkstatt
                    item = new MenuItem3(i, R.string.main_WerkstattAuftragErfassung_title, R.string.main_WerkstattAuftragErfassung_detail, R.drawable.ic_werkstatauftrag);
                    break;


                // The ids 460, 470 and 480 handled from here on are the same ones case 400 looks
                // for in the settings to choose its detail text.
                case 460:
                    item = new MenuItem3(i, R.string.main_GeraeteScannen, R.string.item_GeraeteDetails_Detail, R.drawable.ic_bulldozer_barecode);
                    break;

                case 463:
                    item = new MenuItem3(i, R.string.main_GeraetStammdaten, R.string.item_GeraetStammdaten_Detail, R.drawable.ic_bulldozer_time);
                    break;

                case 464:
                    item = new MenuItem3(i, R.string.main_GeraetStandort_Planung, R.string.item_GeraetStandort_Planung_Detail, R.drawable.ic_bulldozer_location);
                    break;

                case 465:
                    item = new MenuItem3(i, R.string.main_GeraetContainer, R.string.item_GeraetContainer_Detail, R.drawable.ic_container);
                    break;

                case 466:
                    item = new MenuItem3(i, R.string.main_GeraetMerkmale, R.string.item_GeraetMerkmale_Detail, R.drawable.ic_bulldozer_certificate);
                    break;

                case 467:
                    item = new MenuItem3(i, R.string.main_GeraetBetriebstundenKM, R.string.item_GeraetKM_Betriebstunden_Detail, R.drawable.ic_bulldozer_time);
                    // Built like the other entries but starts disabled, so getEnabled returns
                    // false for it unless setEnabled changes it later.
                    item.setEnabled(false);
                    break;

                case 470:
                    item = new MenuItem3(i, R.string.main_GeraeteStandort, R.string.item_GeraeteStandort_Detail, R.drawable.ic_bulldozer_location);
                    break;

                case 480:
                    item = new MenuItem3(i, R.string.main_GeraeteTermine, R.string.item_GeraeteTermine_Detail, R.drawable.ic_bulldozer_list_red);

                    if (AppState.getSettings() != null)
                    {
                        // Same badge rule as case 400: load only when a server is configured,
                        // starting from -1.
                        if (AppState.getSettings().getServer().length() > 0)
                        {
                            item.loadBadge(-1, activity);
                        }
                    }
                    break;

                case 500:
                    item = new MenuItem3(i, R.string.main_Leistungserfassung_title_BAS, R.string.main_Leistungserfassung_detail_BAS, R.drawable.ic_leistungbas);
                    break;

                case 550:
                    item = new MenuItem3(i, R.string.main_Leistungserfassung_title_LV, R.string.main_Leistungserfassung_detail_LV, R.drawable.ic_leistungerfassung);
                    break;

                case 510:
                    item = new MenuItem3(i, R.string.main_Leistungsverzeichnis_title, R.string.main_Leistungsverzeichnis_detail, R.drawable.ic_leistungsverzeichnis_info);
                    break;

                case 1220:
                    item = new MenuItem3(i, R.string.main_FotoBrowser_title, R.string.main_FotoBrowser_detail, R.drawable.ic_camera_company);
                    break;

                case 1200:
                    item = new MenuItem3(i, R.string.main_Fotodokumentation_title, R.string.main_Fotodokumentation_detail, R.drawable.ic_camera);
                    break;

                case 1260:
                    item = new MenuItem3(i, R.string.main_Abwesend, R.string.item_Abwesentheit_Detail, R.drawable.ic_abwesend);
                    break;

                case 600:
                    item = new MenuItem3(i, R.string.main_MaterialOrder_title, R.string.main_MaterialOrder_detail, R.drawable.ic_shopping_cart_blue);
                    break;

                case 1800:
                    item = new MenuItem3(i, R.string.main_Shop_title, R.string.main_Shop_detail, R.drawable.main_btn_trolley);
                    break;

                case 1300:
                    item = new MenuItem3(i, R.string.main_WebReports_title, R.string.main_WebReports_detail, R.drawable.ic_document_printer);
                    break;

                case 7000:
                    item = new MenuItem3(i, R.string.main_Planung_title, R.string.main_Planung_detail, R.drawable.ic_einsatzplanung);
                    break;
            }

            // item stays null when no case matched, so unknown ids are dropped instead of adding a
            // null element.
            if (item != null)
            {
                add(item);
            }

        }

    }


}
