#!/usr/bin/env python3
"""Makes the stand-in art: the images that were added for missing ones get one solid shape each, and the
buttons of the added layouts that showed nothing get a word.

The art of the first commit is missing. Each drawable the code names is a plain XML shape (oval, square or rounded
square) in a colour of its own within the group of images that show together (the main menu, a list's status icons,
a popup's entries …); names that tell a colour (green, red, blue) keep it. Backgrounds behind text are light under
dark text and dark under the toasts' white text. What the code means to be clear (transparent*) stays clear; the list
dividers already show. The one image the code decodes as a bitmap (the notification's large icon) is a small PNG.
Run from anywhere: python3 tools/stand_in_art.py. It rewrites the files it makes and adds each word only once.
"""
import os
import re
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'

COLOURS = {   # name: (value, family)
    'red': ('#E53935', 'red'), 'darkred': ('#B71C1C', 'red'), 'orange': ('#FB8C00', 'orange'),
    'amber': ('#FFB300', 'yellow'), 'yellow': ('#FDD835', 'yellow'), 'lightgreen': ('#7CB342', 'green'),
    'green': ('#43A047', 'green'), 'darkgreen': ('#1B5E20', 'green'), 'teal': ('#00897B', 'teal'),
    'cyan': ('#00ACC1', 'teal'), 'blue': ('#1E88E5', 'blue'), 'indigo': ('#3949AB', 'blue'),
    'purple': ('#8E24AA', 'purple'), 'pink': ('#D81B60', 'pink'), 'brown': ('#6D4C41', 'brown'),
    'bluegrey': ('#546E7A', 'grey'),
}
ORDER = ['blue', 'orange', 'green', 'purple', 'red', 'teal', 'amber', 'indigo', 'pink', 'brown', 'cyan',
         'lightgreen', 'bluegrey', 'darkred', 'darkgreen', 'yellow']
SHAPES = ['oval', 'square', 'rounded']

# Images that show together, in the order the screens show them; each group gets shapes that differ.
GROUPS = [
    # main menu and device menu (MenuItemList)
    ['ic_task_external', 'ic_stundenerfassung', 'ic_zulagenerfassung', 'ic_stundeninfo', 'ic_stunden_monat',
     'ic_geraete_menu', 'main_btn_veraenderung', 'ic_bulldozer_add', 'ic_bulldozer_cancel', 'ic_bulldozer_ok',
     'ic_bulldozer_query', 'ic_bulldozer_flag', 'ic_material_erfassung', 'ic_geraetetransfer_abgang',
     'ic_geraetetransfer_zugang', 'ic_geraetetransfer_historie', 'ic_people_engineer', 'ic_werkstatauftrag',
     'ic_bulldozer_barecode', 'ic_bulldozer_time', 'ic_bulldozer_location', 'ic_container', 'ic_bulldozer_certificate',
     'ic_bulldozer_list_red', 'ic_leistungbas', 'ic_leistungerfassung', 'ic_leistungsverzeichnis_info',
     'ic_camera_company', 'ic_camera', 'ic_abwesend', 'ic_shopping_cart_blue', 'main_btn_trolley',
     'ic_document_printer', 'ic_einsatzplanung'],
    ['ic_bulldozer_list_red', 'overdue'],   # the due dates' title and their overdue mark
    # popup menus of the info screens, the photo menus
    ['menu_green_back', 'menu_green_edit', 'menu_green_view', 'menu_green_delete', 'menu_green_copy',
     'menu_green_month', 'menu_historie_green', 'search_bauvorhaben', 'search_fahrzeug', 'search_geraet',
     'ic_fotobrowser', 'menu_galerie', 'menu_googlefotos'],
    # device transfer tree, device rows, device lists
    ['ic_geraetetransfer_new_small', 'ic_geraetetransfer_abgang_small', 'ic_geraetetransfer_small',
     'ic_geraetetransfer_zugang_small', 'ic_geraetetransfer_storno_small', 'ic_geraetetransfer_lost_small',
     'ic_geraetetransfer_historie_small'],
    ['zugangarrrow', 'redcross', 'meldung_icon', 'lkw_icon', 'abgangarrrow', 'fahne_icon', 'checked'],
    ['lg_icon', 'at_icon', 'ic_fahrzeug_small', 'ic_container2', 'ic_container3', 'bulldozer_flag_color_icon',
     'fahrzeug', 'bagger', 'ic_page_text_certificate', 'no_image'],
    # site search, cost centres, orders
    ['searchby_top', 'searchby_ort', 'searchby_auftraggeber', 'searchby_bauleiter', 'searchby_baustellenart',
     'searchby_all', 'searchby_number', 'searchby_gps'],
    ['package_bearbeiten', 'delivery_time', 'symbol_cancel', 'trolley_f', 'checked', 'shopping_cart', 'star'],
    # settings tabs, allowance units, extra info tabs, summary tabs
    ['kolonne', 'ic_bulldozer', 'ic_vehicle_van_small', 'ic_tool_hammer_gears', 'ic_clock_gear'],
    ['timecount_icon', 'calendar_day', 'distance_icon', 'money'],
    ['search_bauvorhaben', 'search_geraet', 'search_fahrzeug', 'searchby_all'],
    ['kolonne', 'transporter', 'bagger'],
    ['info', 'wetter', 'abbruchmengen'],
    # search and switch buttons, send and lock states
    ['list_icon', 'editbox_icon', 'lupe_icon', 'delete_icon', 'edit_icon'],
    ['lock_b_icon', 'ic_menu_send', 'history_b_icon', 'mini_send', 'lock_small_icon', 'mini_icon_leistungsverzeichnis'],
    # image views of the added layouts that the code never fills (WORDS, below)
    ['arrow_left', 'arrow_right', 'arrow_back', 'app_logo', 'connection_ok', 'employees', 'expand', 'row_menu',
     'delete', 'menu', 'overdue', 'add', 'call_site_manager', 'call_client', 'navigate', 'call_employee', 'colours',
     'undo', 'save', 'email', 'keyboard_off', 'amount_plus', 'amount_minus'],
    # dialog icons, the notification, the photo editor's toggle
    ['waring', 'attention', 'ic_alert', 'exclamation16x16', 'toast_error', 'sleep_icon', 'icon', 'dialog_planung',
     'ic_roadblock', 'ic_visibility_white_32dp', 'ic_brush_white_32dp'],
]
# names that tell their meaning by a colour
MEANT = {'checked': 'green', 'redcross': 'red', 'symbol_cancel': 'red', 'delete_icon': 'red', 'toast_error': 'red',
         'ic_bulldozer_cancel': 'red', 'ic_bulldozer_ok': 'green', 'waring': 'amber', 'attention': 'amber',
         'ic_alert': 'amber', 'exclamation16x16': 'amber', 'info': 'blue', 'delete': 'red', 'overdue': 'red',
         'connection_ok': 'green'}
# backgrounds behind text: (fill, stroke or None)
BACKGROUNDS = {
    'toastbackground': ('#C62828', None),                 # white text (AppUtils.showStyledToast)
    'toastbackground_positivemessage': ('#2E7D32', None),
    'toastbackground_warning': ('#BF360C', None),
    'baumobilheader': ('#37474F', None),                  # action bars' white title and coloured icons
    'planungheader': ('#FFE082', None),                   # dark text of the summary header
    'info16': ('#BBDEFB', '#1E88E5'),                     # a site's "(n)" with a planning note
    'weekday_cell_l': ('#EEEEEE', '#BDBDBD'),             # weekday without data
    'weekday_cell_r': ('#FCE4EC', '#BDBDBD'),             # Sunday without data
    'weekday_cell_checked_l': ('#C8E6C9', '#2E7D32'),     # weekday with data
    'weekday_cell_checked_r': ('#F8BBD0', '#2E7D32'),     # Sunday with data
}
CLEAR = {'transparent', 'transparent32_icon', 'transparent40', 'transparent_icon'}
SHOWN = {'listdivider', 'tabhostdivider'}


def size_of(name):
    if re.search(r'32dp|32_icon', name):
        return 32
    if re.search(r'16|_small|^mini_', name):
        return 16
    return 24


def shape_xml(shape, colour, size=None, stroke=None):
    kind = 'oval' if shape == 'oval' else 'rectangle'
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<shape %s android:shape="%s">' % (NS, kind),
             '  <solid android:color="%s"/>' % colour]
    if stroke:
        lines.append('  <stroke android:width="1dp" android:color="%s"/>' % stroke)
    if shape == 'rounded':
        lines.append('  <corners android:radius="%ddp"/>' % (size // 4 if size else 4))
    if size:
        lines.append('  <size android:width="%ddp" android:height="%ddp"/>' % (size, size))
    return '\n'.join(lines + ['</shape>', ''])


def wanted(name):
    return MEANT.get(name) or next((c for c in ('red', 'green', 'blue') if '_' + c in name), None)


def assign():
    """Each image a colour and shape that no other image of its group has, and a colour of another family than the
    images beside it in the group; an image in several groups keeps what its first group gave it."""
    combos = [(c, s) for s in SHAPES for c in ORDER]
    family = lambda k: COLOURS[k[0]][1]
    chosen = {}
    for group in GROUPS:
        used = {chosen[n] for n in group if n in chosen}
        for name in sorted(group, key=lambda n: wanted(n) is None):   # those a colour is meant for first
            if name in chosen:
                continue
            want = wanted(name)
            i = group.index(name)
            beside = {family(chosen[n]) for n in group[max(i - 1, 0):i + 2] if n in chosen}
            free = [k for k in combos if k not in used]
            if want:
                free = [k for k in free if family(k) == COLOURS[want][1]]
                pick = next((k for k in free if k[0] == want), free[0])
            else:
                pick = next((k for k in free if family(k) not in beside), free[0])
            chosen[name] = pick
            used.add(pick)
    return chosen


def png(path, size, rgb):
    """A filled circle of one colour on a clear square."""
    rows = b''
    r = size / 2.0
    for y in range(size):
        row = b'\0'
        for x in range(size):
            inside = (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r
            row += bytes(rgb + (255,)) if inside else b'\0\0\0\0'
        rows += row
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def drawables():
    folder = os.path.join(RES, 'drawable')
    names = {f[:-4] for f in os.listdir(folder) if f.endswith('.xml')} | {n for g in GROUPS for n in g}
    chosen = assign()
    missing = names - set(chosen) - set(BACKGROUNDS) - CLEAR - SHOWN
    assert not missing, 'no art planned for %s' % sorted(missing)
    for name in sorted(names - CLEAR - SHOWN):
        if name in BACKGROUNDS:
            fill, stroke = BACKGROUNDS[name]
            text = shape_xml('rounded', fill, stroke=stroke)
        else:
            colour, shape = chosen[name]
            text = shape_xml(shape, COLOURS[colour][0], size_of(name))
        with open(os.path.join(folder, name + '.xml'), 'w') as f:
            f.write(text)
    # the notification's large icon (BitmapFactory.decodeResource): 64 px, the size Android shows it at
    png(os.path.join(RES, 'drawable-nodpi', 'ic_roadblock_white.png'), 64, (0xE6, 0x51, 0x00))


# layout, view, what it gets (text: a word; src: a shape; src+label: a shape and a word above it), the string (- for
# none), the shape
WORDS = '''
abwesenheit_choice btn_Mitarbeiter text title_mitarbeitersearch
anmeldung_erfassung_info ArrowLeft src+label btn_woche_zurueck arrow_left
anmeldung_erfassung_info ArrowRight src+label btn_woche_vor arrow_right
auftrag_info_erfassung keyboardOff text btn_tastatur_aus
bau_mobil_main baumobil_main_logo src+label btn_systeminfo app_logo
bau_mobil_startwizard wizzard_connection src - connection_ok
bau_mobil_startwizard btn_wizzard_test text btn_testen
bau_mobil_startwizard btn_wizzard_finished text btn_weiter
bau_mobil_startwizard2 btn_wizzard_finished text btn_ok
bau_mobil_startwizard3 btn_wizzard_abbruch text btn_abbrechen
bau_mobil_startwizard3 btn_wizzard_ok text btn_ok
bau_mobil_startwizard4 btn_wizzard_ok text btn_ok
bau_mobil_updatewizard1 btn_Yes text btn_YES
bau_mobil_updatewizard1 btn_No text btn_NO
baumobil_systeminfo btn_reset1 text main_GeraetStammdaten
baumobil_systeminfo btn_reset2 text tab_MitarbeiterZusammenfassung
baumobil_systeminfo btn_reset3 text tab_Geraete
baumobil_systeminfo btn_reset4 text btn_Bauvorhaben
baumobil_systeminfo btn_reset5 text main_Planung_title
baumobil_systeminfo btn_cleanfoto text btn_fotos_bereinigen
baumobil_systeminfo btn_sendLog text error_Log_Header
baumobil_systeminfo btn_quicksupport text btn_fernwartung
baumobil_systeminfo btn_backup text btn_sichern
bauvorhaben_infos MENU_BACK_BUTTON src+label btn_zurueck arrow_back
bauvorhaben_infos CallBauleiterButton src - call_site_manager
bauvorhaben_infos EmailButton src+label btn_email email
bauvorhaben_infos callAuftraggeberButton src - call_client
bauvorhaben_infos navigateToBaustelleButton src - navigate
bestellung_abschliessen radio_Bauvorhaben text btn_Bauvorhaben
bestellung_abschliessen radio_Geraet text btn_Geraet
bestellung_abschliessen radio_Fahrzeug text btn_Fahrzeug
bestellung_abschliessen Button_Voreinstellungen_GeraetFahrzeug text label_Kostenstelle_waehlen
bestellung_abschliessen btn_keyboardOff src+label btn_tastatur_aus keyboard_off
bestellung_artikel_list artikel_filter_btn text btn_suchen
bestellung_basket_item plusMengeButton src+label btn_step_plus1 amount_plus
bestellung_basket_item minMengeButton src+label btn_step_minus1 amount_minus
bestellung_basket_item deleteMengeButton src+label btn_loeschen delete
bestellung_position_erfassung plusMengeButton src+label btn_step_plus1 amount_plus
bestellung_position_erfassung minMengeButton src+label btn_step_minus1 amount_minus
bestellung_position_erfassung btn_keyboardOff src+label btn_tastatur_aus keyboard_off
bestellung_warenkorb_list artikel_filter_btn text btn_suchen
colorsettingschoice_dialog Button_OK text btn_ok
colorsettingschoice_dialog Button_Abbruch text btn_abbrechen
containerlist_dialog Button_Close text btn_wizzard_close
custom_dialog_header UsePausencheckBox text label_pausen_uebernehmen
datechoice_dialog Button_OK text btn_ok
datechoice_dialog Button_Abbruch text btn_abbrechen
edit_selectedmitarbeiter_list HeaderIcon src - employees
edit_selectedmitarbeiter_list edit_mitarbeiter_filter_btn text btn_filter
erfassungzeiten_mitarbeiter_item callMitarbeiterButton src - call_employee
extend_bauvorhabensearch_header moreBauvorhabenbtn text searchlabel_Bauvorhaben
extend_bauvorhabensearch_header UsePausencheckBox text label_pausen_uebernehmen
foto_item_cardview fotoexpand src+label item_view_foto expand
fotobrowser_choice btn_Bereich text choice_Bereich_txt
fotobrowser_choice radio_Alle text label_All
fotobrowser_choice radio_Bauvorhaben text btn_Bauvorhaben
fotobrowser_choice radio_Geraet text btn_Geraet
fotobrowser_choice radio_Fahrzeug text btn_Fahrzeug
fotodokumentation_erfassung btn_Bereich text label_Bereich_waehlen
fotodokumentation_erfassung btn_Kostenstelle text label_Kostenstelle_waehlen
fotodokumentation_erfassung btn_keyboardOff text btn_tastatur_aus
fotodokumentation_erfassung btn_Taetigkeiten text title_textbausteinesearch
fotodokumentation_foto MENU_COLORSBUTTON src - colours
fotodokumentation_foto MENU_UNDOBUTTON src - undo
fotodokumentation_foto MENU_BACKBUTTON src+label btn_zurueck arrow_back
fotodokumentation_foto MENU_SAVEBUTTON src - save
fotodokumentation_info doku_filter_btn text btn_filter
geraete_merkmal_edit Button_gueltigbis_Datum text label_gueltigbis
geraete_merkmal_edit Button_gueltigab_Datum text label_gueltigab
geraete_merkmal_edit Button_Erinnerungs_Datum text label_erinnerungsDatum
geraete_merkmal_edit ErinnerungCheckBox text label_erinnerung
geraete_merkmal_edit Button_Abbruch text btn_abbrechen
geraete_merkmal_edit Button_Save text btn_speichern
geraete_merkmal_edit btn_keyboardOff text btn_tastatur_aus
geraete_merkmal_edit btn_AddDocument text btn_dokument_hinzufuegen
geraete_merkmal_edit btn_DeleteDocument text btn_loeschen
geraetedetails_algemein_tab btn_keyboardOff text btn_tastatur_aus
geraeteerfassung_history ArrowLeft src+label btn_woche_zurueck arrow_left
geraeteerfassung_history ArrowRight src+label btn_woche_vor arrow_right
geraeteerfassung_km btn_plus_1 text btn_step_plus10
geraeteerfassung_km btn_plus_2 text btn_step_plus5
geraeteerfassung_km btn_plus_3 text btn_step_plus1
geraeteerfassung_km btn_plus_4 text btn_step_plus10
geraeteerfassung_km btn_plus_5 text btn_step_plus5
geraeteerfassung_km btn_plus_6 text btn_step_plus1
geraeteerfassung_km btn_minus_1 text btn_step_minus10
geraeteerfassung_km btn_minus_2 text btn_step_minus5
geraeteerfassung_km btn_minus_3 text btn_step_minus1
geraeteerfassung_km btn_minus_4 text btn_step_minus10
geraeteerfassung_km btn_minus_5 text btn_step_minus5
geraeteerfassung_km btn_minus_6 text btn_step_minus1
geraeteerfassung_std btn_plus_1 text btn_step_plus5
geraeteerfassung_std btn_plus_2 text btn_step_plus1
geraeteerfassung_std btn_plus_3 text btn_step_plus0_25
geraeteerfassung_std btn_plus_4 text btn_step_plus5
geraeteerfassung_std btn_plus_5 text btn_step_plus1
geraeteerfassung_std btn_plus_6 text btn_step_plus0_25
geraeteerfassung_std btn_minus_1 text btn_step_minus5
geraeteerfassung_std btn_minus_2 text btn_step_minus1
geraeteerfassung_std btn_minus_3 text btn_step_minus0_25
geraeteerfassung_std btn_minus_4 text btn_step_minus5
geraeteerfassung_std btn_minus_5 text btn_step_minus1
geraeteerfassung_std btn_minus_6 text btn_step_minus0_25
geraeteerfassung_tagesgeraet Button_End_Datum text btn_Datum
geraeteerfassung_tagesgeraet btn_plus_1 text btn_step_plus5
geraeteerfassung_tagesgeraet btn_plus_2 text btn_step_plus1
geraeteerfassung_tagesgeraet btn_plus_3 text btn_step_plus0_25
geraeteerfassung_tagesgeraet btn_plus_4 text btn_step_plus5
geraeteerfassung_tagesgeraet btn_plus_5 text btn_step_plus1
geraeteerfassung_tagesgeraet btn_plus_6 text btn_step_plus0_25
geraeteerfassung_tagesgeraet btn_minus_1 text btn_step_minus5
geraeteerfassung_tagesgeraet btn_minus_2 text btn_step_minus1
geraeteerfassung_tagesgeraet btn_minus_3 text btn_step_minus0_25
geraeteerfassung_tagesgeraet btn_minus_4 text btn_step_minus5
geraeteerfassung_tagesgeraet btn_minus_5 text btn_step_minus1
geraeteerfassung_tagesgeraet btn_minus_6 text btn_step_minus0_25
geraeterfassung_freimeldung keyboardOff text btn_tastatur_aus
geraeterfassung_freimeldung AbgangsMeldungCheckBox text menu_geraeteabgang_title
geraeterfassung_freimeldung Button_Start_Datum text btn_Datum
geraeterfassung_freimeldung Button_Voreinstellungen_Bauvorhaben text btn_Bauvorhaben
geraeterfassung_freimeldung Button_Geraet text btn_Geraet_txt
geraeterfassung_zugangsmeldung keyboardOff text btn_tastatur_aus
geraeterfassung_zugangsmeldung AbgangsMeldungCheckBox text menu_geraeteabgang_title
geraeterfassung_zugangsmeldung Button_Voreinstellungen_Bauvorhaben text btn_Bauvorhaben
geraeterfassung_zugangsmeldung Button_Geraet text btn_Geraet_txt
geraetetransfer_abgang btn_Notizen text label_Notizen
geraetetransfer_abgang btn_keyboardOff text btn_tastatur_aus
geraetetransfer_geraete_zugang btn_Notizen text label_Notizen
geraetetransfer_geraete_zugang btn_keyboardOff text btn_tastatur_aus
geraetetransfer_header menulistImage src - row_menu
geraetetransferzugang Button_Transfer_Datum text btn_Datum
geraetetransferzugang Button_KostenstelleZugang text btn_Bauvorhaben_txt
geraetetransferzugang btn_GeraeteSearch src+label searchlabel_Geraet search_geraet
geraetetransferzugang btn_Barcodescan src+label btn_scan ic_bulldozer_barecode
geraeteveraenderung btn_Notizen text label_Notizen
geraeteveraenderung btn_keyboardOff text btn_tastatur_aus
geraeteveraenderung_info ArrowLeft src+label btn_woche_zurueck arrow_left
geraeteveraenderung_info ArrowRight src+label btn_woche_vor arrow_right
leistunginfo_dialog Button_Close text btn_wizzard_close
leistungserfassung_bas_info ArrowLeft src+label btn_woche_zurueck arrow_left
leistungserfassung_bas_info ArrowRight src+label btn_woche_vor arrow_right
leistungserfassung_lv_info ArrowLeft src+label btn_woche_zurueck arrow_left
leistungserfassung_lv_info ArrowRight src+label btn_woche_vor arrow_right
leistungserfassung_lv_taetigkeiten btn_keyboardOff text btn_tastatur_aus
leistungserfassung_lv_taetigkeiten btn_Taetigkeiten text title_textbausteinesearch
leistungsverzeichnis filter_btn text btn_filter
materialerfassung_info ArrowLeft src+label btn_woche_zurueck arrow_left
materialerfassung_info ArrowRight src+label btn_woche_vor arrow_right
mitarbeiterzeiten_dialog_header UsePausencheckBox text label_pausen_uebernehmen
nachunternehmer_erfassung1 btn_Datum text btn_Datum
nachunternehmer_erfassung1 btn_Firma text label_Firma_waehlen
nachunternehmer_erfassung1 btn_Bauvorhaben text btn_Bauvorhaben
nachunternehmer_erfassung1 btn_keyboardOff text btn_tastatur_aus
nachunternehmer_erfassung1 btn_Taetigkeiten text title_textbausteinesearch
nachunternehmer_erfassung_info ArrowLeft src+label btn_woche_zurueck arrow_left
nachunternehmer_erfassung_info ArrowRight src+label btn_woche_vor arrow_right
selectgeraetintransfer_dialog Button_Abbruch text btn_abbrechen
setting_diverse btn_changeconnection text btn_speichern
setting_diverse chkVibrate text label_vibration
setting_diverse chkSortGeraet text label_geraete_nach_nummer
setting_diverse chkSortMittarbeiter text label_mitarbeiter_nach_nummer
setting_diverse chkSortBauvorhaben text label_bauvorhaben_nach_nummer
setting_diverse chkAufbMengeerfassung text tab_Abbruchmenge
setting_diverse chkuseNumericKeyBoard text label_zifferntastatur
setting_diverse chk_AutobookPause text label_automatische_pause
setting_diverse chk_GeraeteErfassung text main_Geraeteerfassung_title
setting_diverse chk_AddGeraeteTransferToEinstellung text label_transfergeraete_uebernehmen
setting_diverse chk_FreimeldungInErfassung text menu_freimeldung_title
setting_diverse chk_FahrzeugErfassung text label_ohne_fahrzeugerfassung
setting_diverse chk_MoreAs24Hour text label_ueber_24_stunden
settings_arbeitszeiten btn_pausenerfassung text btn_pause_erfassen
stunden_info ArrowLeft src+label btn_woche_zurueck arrow_left
stunden_info ArrowRight src+label btn_woche_vor arrow_right
stundenerfassung_fahrer btn_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_fahrer btn_Fahrzeug text btn_Fahrzeug
stundenerfassung_fahrer btn_Fahrer text tab_FahrerZusammenfassung
stundenerfassung_keperfassung Button_Transfer_Datum text btn_Datum
stundenerfassung_keperfassung AuftraegeButton src - dialog_planung
stundenerfassung_keperfassung Button_Voreinstellungen_Stundenart text btn_StundenArt_txt
stundenerfassung_keperfassung Button_Voreinstellungen_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_keperfassung Button_Voreinstellungen_GeraetFahrzeug text label_GeraetoderFahrzeug_waehlen
stundenerfassung_keperfassung radio_Fahrzeug text btn_Fahrzeug
stundenerfassung_keperfassung radio_Geraet text btn_Geraet
stundenerfassung_keperfassung bauvorhabenInfoButton src - info
stundenerfassung_leistungsgeraet btn_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_leistungsgeraet btn_MitarbeiterStunden text btn_mitarbeiterzeiten
stundenerfassung_mitarbeiterzeiten btn_Stundenart text btn_StundenArt_txt
stundenerfassung_mitarbeiterzeiten btn_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_mitarbeiterzeiten btn_Geraet text btn_Geraet
stundenerfassung_mitarbeiterzeiten btn_Fahrzeug text btn_Fahrzeug
stundenerfassung_tagesgeraet btn_plus_1 text btn_step_plus10
stundenerfassung_tagesgeraet btn_plus_2 text btn_step_plus5
stundenerfassung_tagesgeraet btn_plus_3 text btn_step_plus1
stundenerfassung_tagesgeraet btn_plus_4 text btn_step_plus10
stundenerfassung_tagesgeraet btn_plus_5 text btn_step_plus5
stundenerfassung_tagesgeraet btn_plus_6 text btn_step_plus1
stundenerfassung_tagesgeraet btn_minus_1 text btn_step_minus10
stundenerfassung_tagesgeraet btn_minus_2 text btn_step_minus5
stundenerfassung_tagesgeraet btn_minus_3 text btn_step_minus1
stundenerfassung_tagesgeraet btn_minus_4 text btn_step_minus10
stundenerfassung_tagesgeraet btn_minus_5 text btn_step_minus5
stundenerfassung_tagesgeraet btn_minus_6 text btn_step_minus1
stundenerfassung_tagesgeraet StillstandCheckBox text label_Stillstand
stundenerfassung_tagesgeraet btn_MitarbeiterStunden text tab_MitarbeiterZusammenfassung
stundenerfassung_tagesgeraet btn_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_tagesgeraet_km btn_plus_1 text btn_step_plus10
stundenerfassung_tagesgeraet_km btn_plus_2 text btn_step_plus5
stundenerfassung_tagesgeraet_km btn_plus_3 text btn_step_plus1
stundenerfassung_tagesgeraet_km btn_plus_4 text btn_step_plus10
stundenerfassung_tagesgeraet_km btn_plus_5 text btn_step_plus5
stundenerfassung_tagesgeraet_km btn_plus_6 text btn_step_plus1
stundenerfassung_tagesgeraet_km btn_minus_1 text btn_step_minus10
stundenerfassung_tagesgeraet_km btn_minus_2 text btn_step_minus5
stundenerfassung_tagesgeraet_km btn_minus_3 text btn_step_minus1
stundenerfassung_tagesgeraet_km btn_minus_4 text btn_step_minus10
stundenerfassung_tagesgeraet_km btn_minus_5 text btn_step_minus5
stundenerfassung_tagesgeraet_km btn_minus_6 text btn_step_minus1
stundenerfassung_tagesgeraet_km StillstandCheckBox text label_Stillstand
stundenerfassung_tagesgeraet_km btn_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_tagesgeraet_stunden btn_plus_1 text btn_step_plus5
stundenerfassung_tagesgeraet_stunden btn_plus_2 text btn_step_plus1
stundenerfassung_tagesgeraet_stunden btn_plus_3 text btn_step_plus0_25
stundenerfassung_tagesgeraet_stunden btn_plus_4 text btn_step_plus5
stundenerfassung_tagesgeraet_stunden btn_plus_5 text btn_step_plus1
stundenerfassung_tagesgeraet_stunden btn_plus_6 text btn_step_plus0_25
stundenerfassung_tagesgeraet_stunden btn_minus_1 text btn_step_minus5
stundenerfassung_tagesgeraet_stunden btn_minus_2 text btn_step_minus1
stundenerfassung_tagesgeraet_stunden btn_minus_3 text btn_step_minus0_25
stundenerfassung_tagesgeraet_stunden btn_minus_4 text btn_step_minus5
stundenerfassung_tagesgeraet_stunden btn_minus_5 text btn_step_minus1
stundenerfassung_tagesgeraet_stunden btn_minus_6 text btn_step_minus0_25
stundenerfassung_tagesgeraet_stunden StillstandCheckBox text label_Stillstand
stundenerfassung_tagesgeraet_stunden btn_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_telematikgeraet btn_plus_1 text btn_step_plus10
stundenerfassung_telematikgeraet btn_plus_2 text btn_step_plus5
stundenerfassung_telematikgeraet btn_plus_3 text btn_step_plus1
stundenerfassung_telematikgeraet btn_plus_4 text btn_step_plus10
stundenerfassung_telematikgeraet btn_plus_5 text btn_step_plus5
stundenerfassung_telematikgeraet btn_plus_6 text btn_step_plus1
stundenerfassung_telematikgeraet btn_minus_1 text btn_step_minus10
stundenerfassung_telematikgeraet btn_minus_2 text btn_step_minus5
stundenerfassung_telematikgeraet btn_minus_3 text btn_step_minus1
stundenerfassung_telematikgeraet btn_minus_4 text btn_step_minus10
stundenerfassung_telematikgeraet btn_minus_5 text btn_step_minus5
stundenerfassung_telematikgeraet btn_minus_6 text btn_step_minus1
stundenerfassung_telematikgeraet StillstandCheckBox text label_Stillstand
stundenerfassung_telematikgeraet btn_Bauvorhaben text btn_Bauvorhaben
stundenerfassung_voreinstellungen AuftraegeButton src - dialog_planung
stundenerfassung_voreinstellungen Button_Voreinstellungen_GeraetFahrzeug text label_GeraetoderFahrzeug_waehlen
stundenerfassung_voreinstellungen radio_Fahrzeug text btn_Fahrzeug
stundenerfassung_voreinstellungen radio_Geraet text btn_Geraet
stundenerfassung_voreinstellungen bauvorhabenInfoButton src - info
stundenerfassung_zusatzinfo_aufbmengen Btn_AufbMengeloeschen src+label btn_loeschen delete
stundenerfassung_zusatzinfo_infotab keyboardOff text btn_tastatur_aus
stundeninfo_expandable_button_list_item menulistImage src+label btn_menue menu
termine_merkmale_namefirst_item menulistImage src - overdue
termine_merkmale_nrfirst_item menulistImage src - overdue
uebernahmechoice_dialog checkAllBox text label_All
uebernahmechoice_dialog Button_OK text btn_ok
uebernahmechoice_dialog Button_Abbruch text btn_abbrechen
webreport_baustellen_wochenbericht_choice Button_Bauvorhaben text choice_Bauvorhaben_txt
webreport_baustellen_wochenbericht_choice checkUseServerData text label_Serverdaten
webreport_leistungsmeldung_choice Button_Bauvorhaben text choice_Bauvorhaben_txt
webreport_leistungsmeldung_choice checkMitarbeiterDetails text label_Mitarbeiterdetails
webreport_leistungsmeldung_choice checkMitarbeiterPausen text label_Pausen
webreport_leistungsmeldung_choice checkBemerkung text label_Bemerkung
webreport_leistungsmeldung_choice checkGesamtStunden text label_Gesamtstunden
webreport_leistungsmeldung_choice checkAutonum text label_Nummerierung
werkstattauftrag_erfassung checkBox_Schadensfall text label_Schadensfall
werkstattauftrag_erfassung checkBox_Garantiefall text label_Garantiefall
werkstattauftrag_erfassung btn_keyboardOff text btn_tastatur_aus
werkstattauftrag_erfassung btn_Notizen text label_Notizen
werkstattauftrag_zusammenfassung checkBox_Schadensfall text label_Schadensfall
werkstattauftrag_zusammenfassung checkBox_Garantiefall text label_Garantiefall
werkstattauftragerfassung_info ArrowLeft src+label btn_woche_zurueck arrow_left
werkstattauftragerfassung_info ArrowRight src+label btn_woche_vor arrow_right
werkstattinfo_expandable_list_item newAuftragImage src - add
zulagen_detailinfo btn_wizzard_finished text btn_wizzard_close
zulagen_info ArrowLeft src+label btn_woche_zurueck arrow_left
zulagen_info ArrowRight src+label btn_woche_vor arrow_right
zulagenauswahl btn_plus_1 text btn_step_plus100
zulagenauswahl btn_plus_2 text btn_step_plus10
zulagenauswahl btn_plus_3 text btn_step_plus5
zulagenauswahl btn_plus_4 text btn_step_plus1
zulagenauswahl btn_minus_1 text btn_step_minus100
zulagenauswahl btn_minus_2 text btn_step_minus10
zulagenauswahl btn_minus_3 text btn_step_minus5
zulagenauswahl btn_minus_4 text btn_step_minus1
zulagenauswahl ZulagenimageView src+label tab_Info info
zulagenauswahl btn_keyboardOff text btn_tastatur_aus
zulagenerfassung_voreinstellungen radio_Bauvorhaben text btn_Bauvorhaben
zulagenerfassung_voreinstellungen radio_Fahrzeug text btn_Fahrzeug
zulagenerfassung_voreinstellungen radio_Geraet text btn_Geraet
abwesenheit_choice MENU_NEXT_BUTTON text btn_weiter
abwesenheit_choice MENU_CANCEL_BUTTON text btn_abbrechen
anmeldung_erfassung_info MENU_BACK_BUTTON text btn_zurueck
anmeldung_erfassung_info MENU_KW_PLUS_BUTTON text btn_woche_vor
anmeldung_erfassung_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
anmeldung_erfassung_info MENU_NEW_BUTTON text Order_New
anmeldung_mitarbeiter MENU_CANCEL_BUTTON text btn_abbrechen
anmeldung_mitarbeiter MENU_NEXT_BUTTON text btn_speichern
anmeldung_mitarbeiter MENU_BACK_BUTTON text btn_zurueck
anmeldung_mitarbeiter MENU_EDIT_BUTTON text tab_Kolonne
auftrag_info_erfassung MENU_BACK_BUTTON text btn_zurueck
auftrag_info_erfassung MENU_CANCEL_BUTTON text btn_abbrechen
auftrag_info_erfassung MENU_NEXT_BUTTON text btn_weiter
auftrag_info_erfassung MENU_VORLAGE_BUTTON text btn_vorlage
auftrag_info_erfassung MENU_DELETE_BUTTON text btn_loeschen
bau_mobil_main MENU_EXIT_BUTTON text btn_beenden
bau_mobil_main MENU_SYNC_BUTTON text btn_sync
bau_mobil_main MENU_SETTINGS_BUTTON text btn_einstellungen
baumobil_systeminfo MENU_BACK_BUTTON text btn_zurueck
bestellung_abschliessen MENU_CANCEL_BUTTON text btn_abbrechen
bestellung_artikel_list MENU_BACK_BUTTON text btn_zurueck
bestellung_artikel_list MENU_SEARCH_BUTTON text btn_suchen
bestellung_artikel_list MENU_BASKET_BUTTON text Order_Basket
bestellung_artikel_list MENU_HISTORIE_BUTTON text title_orderhistorie
bestellung_historie_list MENU_BACK_BUTTON text btn_zurueck
bestellung_position_erfassung MENU_CANCEL_BUTTON text btn_abbrechen
bestellung_position_erfassung MENU_ADD_BUTTON text btn_hinzufuegen
bestellung_position_erfassung MENU_BACK_BUTTON text btn_zurueck
bestellung_warenkorb_list MENU_BACK_BUTTON text btn_zurueck
bestellung_warenkorb_list MENU_ORDER_BUTTON text btn_order
bestellung_warenkorb_list MENU_DELETE_BUTTON text btn_loeschen
fotobrowser_choice MENU_NEXT_BUTTON text btn_weiter
fotobrowser_choice MENU_CANCEL_BUTTON text btn_abbrechen
fotodokumentation_erfassung MENU_CANCEL_BUTTON text btn_abbrechen
fotodokumentation_erfassung MENU_CAMERA_BUTTON text btn_kamera
fotodokumentation_erfassung MENU_GALLERY_BUTTON text item_google_Gallery
fotodokumentation_erfassung MENU_NEXT_BUTTON text btn_speichern
fotodokumentation_gallery MENU_EXIT_BUTTON text btn_abbrechen
fotodokumentation_info MENU_BACK_BUTTON text btn_zurueck
fotodokumentation_info MENU_NEW_BUTTON text Order_New
fotodokumentation_uebersicht MENU_BACK_BUTTON text btn_zurueck
fotodokumentation_uebersicht MENU_CANCEL_BUTTON text btn_abbrechen
geraete_detail_host MENU_SAVE_BUTTON text btn_speichern
geraete_detail_host MENU_CAMERA_BUTTON text btn_kamera
geraete_detail_host MENU_GALLERY_BUTTON text item_google_Gallery
geraete_detail_host MENU_EDIT_BUTTON text btn_bearbeiten
geraete_detail_host MENU_BACK_BUTTON text btn_zurueck
geraete_fahrzeuge_merkmale MENU_BACK_BUTTON text btn_zurueck
geraete_fahrzeuge_merkmale MENU_EDIT_BUTTON text btn_bearbeiten
geraete_fahrzeuge_standort MENU_BACK_BUTTON text btn_zurueck
geraetecontainer_tab MENU_BACK_BUTTON text btn_zurueck
geraetecontainer_tab MENU_SAVE_BUTTON text btn_speichern
geraetecontainer_tab MENU_ADDGERAET_BUTTON text btn_Geraet
geraetecontainer_tab MENU_ADDFAHRZEUG_BUTTON text btn_Fahrzeug
geraeteerfassung_history MENU_BACK_BUTTON text btn_zurueck
geraeteerfassung_history MENU_KW_MINUS_BUTTON text btn_woche_zurueck
geraeteerfassung_history MENU_KW_PLUS_BUTTON text btn_woche_vor
geraeteerfassung_km MENU_BACK_BUTTON text btn_zurueck
geraeteerfassung_km MENU_CANCEL_BUTTON text btn_abbrechen
geraeteerfassung_km MENU_NEXT_BUTTON text btn_speichern
geraeteerfassung_menu MENU_BACK_BUTTON text btn_zurueck
geraeteerfassung_menu_geraet MENU_BACK_BUTTON text btn_zurueck
geraeteerfassung_menu_geraet SEARCH_GERAET_BUTTON text btn_Geraet
geraeteerfassung_menu_geraet SEARCH_FAHRZEUG_BUTTON text btn_Fahrzeug
geraeteerfassung_std MENU_BACK_BUTTON text btn_zurueck
geraeteerfassung_std MENU_CANCEL_BUTTON text btn_abbrechen
geraeteerfassung_std MENU_NEXT_BUTTON text btn_speichern
geraeteerfassung_tagesgeraet MENU_BACK_BUTTON text btn_zurueck
geraeteerfassung_tagesgeraet MENU_CANCEL_BUTTON text btn_abbrechen
geraeteerfassung_tagesgeraet MENU_NEXT_BUTTON text btn_speichern
geraeterfassung_abgangsmeldung MENU_CANCEL_BUTTON text btn_abbrechen
geraeterfassung_abgangsmeldung MENU_NEXT_BUTTON text btn_weiter
geraeterfassung_freimeldung MENU_NEXT_BUTTON text btn_speichern
geraeterfassung_freimeldung MENU_VORLAGE_BUTTON text btn_vorlage
geraeterfassung_freimeldung MENU_DELETE_BUTTON text btn_loeschen
geraeterfassung_freimeldung MENU_CANCEL_BUTTON text btn_abbrechen
geraeterfassung_zugangsmeldung MENU_NEXT_BUTTON text btn_weiter
geraeterfassung_zugangsmeldung MENU_VORLAGE_BUTTON text btn_vorlage
geraeterfassung_zugangsmeldung MENU_DELETE_BUTTON text btn_loeschen
geraeterfassung_zugangsmeldung MENU_CANCEL_BUTTON text btn_abbrechen
geraetetransfer_abgang MENU_CANCEL_BUTTON text btn_abbrechen
geraetetransfer_abgang MENU_NEXT_BUTTON text btn_weiter
geraetetransfer_geraete MENU_FREIGABE_BUTTON text btn_freigeben
geraetetransfer_geraete MENU_NEXT_BUTTON text btn_speichern
geraetetransfer_geraete MENU_BACK_BUTTON text btn_zurueck
geraetetransfer_geraete MENU_EDIT_BUTTON text btn_bearbeiten
geraetetransfer_geraete_zugang MENU_NEXT_BUTTON text btn_speichern
geraetetransfer_geraete_zugang MENU_BACK_BUTTON text btn_zurueck
geraetetransfer_historie_treelist MENU_BACK_BUTTON text btn_zurueck
geraetetransferzugang MENU_CANCEL_BUTTON text btn_abbrechen
geraetetransferzugang MENU_NEXT_BUTTON text btn_weiter
geraeteveraenderung MENU_CANCEL_BUTTON text btn_abbrechen
geraeteveraenderung MENU_NEXT_BUTTON text btn_weiter
geraeteveraenderung_erfassung_uebersicht MENU_BACK_BUTTON text btn_zurueck
geraeteveraenderung_geraete MENU_CANCEL_BUTTON text btn_abbrechen
geraeteveraenderung_geraete MENU_NEXT_BUTTON text btn_speichern
geraeteveraenderung_geraete MENU_BACK_BUTTON text btn_zurueck
geraeteveraenderung_geraete MENU_EDIT_BUTTON text btn_bearbeiten
geraeteveraenderung_info MENU_BACK_BUTTON text btn_zurueck
geraeteveraenderung_info MENU_KW_PLUS_BUTTON text btn_woche_vor
geraeteveraenderung_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
geraeteveraenderung_info MENU_NEW_BUTTON text Order_New
leistungen_bas_zusammenfassung MENU_BACK_BUTTON text btn_zurueck
leistungen_lv_zusammenfassung MENU_BACK_BUTTON text btn_zurueck
leistungnachtrag_edit MENU_CANCEL_BUTTON text btn_abbrechen
leistungnachtrag_edit MENU_SAVE_BUTTON text btn_speichern
leistungserfassung_bas MENU_PLUS_BUTTON text btn_Erfassen
leistungserfassung_bas MENU_CANCEL_BUTTON text btn_abbrechen
leistungserfassung_bas MENU_NEXT_BUTTON text btn_weiter
leistungserfassung_bas_edit MENU_NEXT_BUTTON text btn_weiter
leistungserfassung_bas_edit MENU_BACK_BUTTON text btn_zurueck
leistungserfassung_bas_edit MENU_CANCEL_BUTTON text btn_abbrechen
leistungserfassung_bas_info MENU_BACK_BUTTON text btn_zurueck
leistungserfassung_bas_info MENU_KW_PLUS_BUTTON text btn_woche_vor
leistungserfassung_bas_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
leistungserfassung_bas_mit_edit MENU_NEXT_BUTTON text btn_weiter
leistungserfassung_bas_mit_edit MENU_BACK_BUTTON text btn_zurueck
leistungserfassung_bas_mit_edit MENU_CANCEL_BUTTON text btn_abbrechen
leistungserfassung_lv MENU_CANCEL_BUTTON text btn_abbrechen
leistungserfassung_lv MENU_NEXT_BUTTON text btn_weiter
leistungserfassung_lv MENU_PLUS_BUTTON text btn_Erfassen
leistungserfassung_lv MENU_EDIT_BUTTON text btn_bearbeiten
leistungserfassung_lv_info MENU_BACK_BUTTON text btn_zurueck
leistungserfassung_lv_info MENU_KW_PLUS_BUTTON text btn_woche_vor
leistungserfassung_lv_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
leistungserfassung_lv_taetigkeiten MENU_CANCEL_BUTTON text btn_abbrechen
leistungserfassung_lv_taetigkeiten MENU_NEXT_BUTTON text btn_speichern
leistungserfassung_lv_taetigkeiten MENU_BACK_BUTTON text btn_zurueck
leistungsverzeichnis MENU_BACK_BUTTON text btn_zurueck
leistungsverzeichnis MENU_OK_BUTTON text btn_ok
leistungverzeichnis_info MENU_BACK_BUTTON text btn_zurueck
leistungverzeichnis_info MENU_SEARCH_BUTTON text btn_suchen
leistungverzeichnis_info MENU_DELETE_BUTTON text btn_loeschen
leistungverzeichnis_info MENU_VIEW_BUTTON text btn_anzeigen
material_erfassung_uebersicht MENU_BACK_BUTTON text btn_zurueck
materialerfassung_info MENU_BACK_BUTTON text btn_zurueck
materialerfassung_info MENU_KW_PLUS_BUTTON text btn_woche_vor
materialerfassung_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
materialerfassung_info MENU_NEW_BUTTON text Order_New
mitarbeiterabwesenheit_uebersicht MENU_BACK_BUTTON text btn_zurueck
mitarbeiterabwesenheit_uebersicht MENU_CANCEL_BUTTON text btn_abbrechen
nachunternehmer_erfassung1 MENU_CANCEL_BUTTON text btn_abbrechen
nachunternehmer_erfassung1 MENU_NEXT_BUTTON text btn_weiter
nachunternehmer_erfassung_info MENU_BACK_BUTTON text btn_zurueck
nachunternehmer_erfassung_info MENU_KW_PLUS_BUTTON text btn_woche_vor
nachunternehmer_erfassung_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
nachunternehmer_erfassung_info MENU_NEW_BUTTON text Order_New
nachunternehmer_erfassung_uebersicht MENU_BACK_BUTTON text btn_zurueck
setting_diverse MENU_BACK_BUTTON text btn_zurueck
setting_diverse MENU_OK_BUTTON text btn_ok
settings_arbeitszeiten MENU_BACK_BUTTON text btn_zurueck
settings_arbeitszeiten MENU_OK_BUTTON text btn_ok
settings_fahrzeuge MENU_BACK_BUTTON text btn_zurueck
settings_fahrzeuge MENU_EDIT_BUTTON text btn_bearbeiten
settings_fahrzeuge MENU_OK_BUTTON text btn_ok
settings_geraete MENU_BACK_BUTTON text btn_zurueck
settings_geraete MENU_EDIT_BUTTON text btn_bearbeiten
settings_geraete MENU_OK_BUTTON text btn_ok
settings_kolonne MENU_BACK_BUTTON text btn_zurueck
settings_kolonne MENU_EDIT_BUTTON text btn_bearbeiten
settings_kolonne MENU_OK_BUTTON text btn_ok
stunden_info MENU_BACK_BUTTON text btn_zurueck
stunden_info MENU_KW_PLUS_BUTTON text btn_woche_vor
stunden_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
stundenerfassung_fahrer MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_fahrer MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_fahrer MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_geraete MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_geraete MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_geraete MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_geraete MENU_DELETE_BUTTON text btn_loeschen
stundenerfassung_geraete MENU_EDIT_BUTTON text btn_bearbeiten
stundenerfassung_keperfassung MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_keperfassung MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_leistungsgeraet MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_leistungsgeraet MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_leistungsgeraet MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_leistungsgeraet StillstandButton text label_Stillstand
stundenerfassung_leistungsgeraet MENU_FREIMELDUNG_BUTTON text menu_freimeldung_title
stundenerfassung_mitarbeiterpausenzeiten MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_mitarbeiterpausenzeiten MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_mitarbeiterpausenzeiten MENU_NEXT_BUTTON text btn_ok
stundenerfassung_mitarbeiterzeiten MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_mitarbeiterzeiten MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_mitarbeiterzeiten MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_mitarbeiterzeiten MENU_PAUSE_BUTTON text label_Pause
stundenerfassung_tagesgeraet MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_tagesgeraet MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_tagesgeraet MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_tagesgeraet MENU_FREIMELDUNG_BUTTON text menu_freimeldung_title
stundenerfassung_tagesgeraet_km MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_tagesgeraet_km MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_tagesgeraet_km MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_tagesgeraet_km MENU_FREIMELDUNG_BUTTON text menu_freimeldung_title
stundenerfassung_tagesgeraet_stunden MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_tagesgeraet_stunden MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_tagesgeraet_stunden MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_tagesgeraet_stunden MENU_FREIMELDUNG_BUTTON text menu_freimeldung_title
stundenerfassung_telematikgeraet MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_telematikgeraet MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_telematikgeraet MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_telematikgeraet MENU_FREIMELDUNG_BUTTON text menu_freimeldung_title
stundenerfassung_voreinstellungen MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_voreinstellungen MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_zusammenfassung MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_zusammenfassung MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_zusammenfassung MENU_NEXT_BUTTON text btn_speichern
stundenerfassung_zusatzinfo MENU_BACK_BUTTON text btn_zurueck
stundenerfassung_zusatzinfo MENU_CANCEL_BUTTON text btn_abbrechen
stundenerfassung_zusatzinfo MENU_NEXT_BUTTON text btn_weiter
stundenerfassung_zusatzinfo_infotab MENU_VORLAGE_BUTTON text btn_vorlage
stundenerfassung_zusatzinfo_infotab MENU_DELETE_BUTTON text btn_loeschen
tageserfassung_uebersicht MENU_BACK_BUTTON text btn_zurueck
tageserfassung_uebersicht MENU_CANCEL_BUTTON text btn_abbrechen
webreport MENU_CLOSE_BUTTON text btn_wizzard_close
webreport MENU_NEXTPAGE_BUTTON text btn_weiter
webreport MENU_PREVPAGE_BUTTON text btn_zurueck
webreports_auswahl MENU_CANCEL_BUTTON text btn_abbrechen
webreports_auswahl MENU_NEXT_BUTTON text btn_weiter
werkstattauftrag_erfassung MENU_BACK_BUTTON text btn_zurueck
werkstattauftrag_erfassung MENU_CANCEL_BUTTON text btn_abbrechen
werkstattauftrag_erfassung MENU_SAVE_BUTTON text btn_speichern
werkstattauftrag_zusammenfassung MENU_BACK_BUTTON text btn_zurueck
werkstattauftragerfassung_info MENU_BACK_BUTTON text btn_zurueck
werkstattauftragerfassung_info MENU_KW_PLUS_BUTTON text btn_woche_vor
werkstattauftragerfassung_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
zulagen_info MENU_BACK_BUTTON text btn_zurueck
zulagen_info MENU_KW_PLUS_BUTTON text btn_woche_vor
zulagen_info MENU_KW_MINUS_BUTTON text btn_woche_zurueck
zulagen_info MENU_NEW_BUTTON text Order_New
zulagenauswahl MENU_ALLMITARBEITER_BUTTON text label_All
zulagenauswahl MENU_MITARBEITERONLY_BUTTON text btn_uebernehmen
zulagenauswahl MENU_CANCEL_BUTTON text btn_abbrechen
zulagenerfassung MENU_BACK_BUTTON text btn_zurueck
zulagenerfassung MENU_PLUS_BUTTON text btn_Erfassen
zulagenerfassung MENU_CANCEL_BUTTON text btn_abbrechen
zulagenerfassung_voreinstellungen MENU_CANCEL_BUTTON text btn_abbrechen
zulagenerfassung_voreinstellungen MENU_NEXT_BUTTON text btn_weiter
zulagenerfassung_zusammenfassung MENU_BACK_BUTTON text btn_zurueck
'''
NEW_STRINGS = [
    ('btn_woche_zurueck', 'Woche zurück'),
    ('btn_woche_vor', 'Woche vor'),
    ('btn_tastatur_aus', 'Tastatur aus'),
    ('btn_systeminfo', 'Systeminfo'),
    ('btn_testen', 'Testen'),
    ('btn_fotos_bereinigen', 'Fotos bereinigen'),
    ('btn_fernwartung', 'Fernwartung'),
    ('btn_sichern', 'Sichern'),
    ('btn_bauleiter_anrufen', 'Bauleiter anrufen'),
    ('btn_email', 'E-Mail'),
    ('btn_auftraggeber_anrufen', 'Auftraggeber anrufen'),
    ('btn_navigation', 'Navigation'),
    ('btn_step_plus1', '+1'),
    ('btn_step_minus1', '-1'),
    ('label_pausen_uebernehmen', 'Pausen übernehmen'),
    ('btn_filter', 'Filter'),
    ('btn_anrufen', 'Anrufen'),
    ('btn_farbe', 'Farbe'),
    ('btn_rueckgaengig', 'Rückgängig'),
    ('label_erinnerung', 'Erinnerung'),
    ('btn_dokument_hinzufuegen', 'Dokument hinzufügen'),
    ('btn_step_plus10', '+10'),
    ('btn_step_plus5', '+5'),
    ('btn_step_minus10', '-10'),
    ('btn_step_minus5', '-5'),
    ('btn_step_plus0_25', '+0,25'),
    ('btn_step_minus0_25', '-0,25'),
    ('label_vibration', 'Vibration'),
    ('label_geraete_nach_nummer', 'Geräte nach Nummer'),
    ('label_mitarbeiter_nach_nummer', 'Mitarbeiter nach Nummer'),
    ('label_bauvorhaben_nach_nummer', 'Bauvorhaben nach Nummer'),
    ('label_zifferntastatur', 'Zifferntastatur'),
    ('label_automatische_pause', 'Automatische Pause'),
    ('label_transfergeraete_uebernehmen', 'Transfergeräte übernehmen'),
    ('label_ohne_fahrzeugerfassung', 'Ohne Fahrzeugerfassung'),
    ('label_ueber_24_stunden', 'Über 24 Stunden'),
    ('btn_pause_erfassen', 'Pause erfassen'),
    ('btn_mitarbeiterzeiten', 'Mitarbeiterzeiten'),
    ('label_Stillstand', 'Stillstand'),
    ('btn_menue', 'Menü'),
    ('label_Serverdaten', 'Serverdaten'),
    ('label_Mitarbeiterdetails', 'Mitarbeiterdetails'),
    ('label_Pausen', 'Pausen'),
    ('label_Bemerkung', 'Bemerkung'),
    ('label_Gesamtstunden', 'Gesamtstunden'),
    ('label_Nummerierung', 'Nummerierung'),
    ('label_Schadensfall', 'Schadensfall'),
    ('label_Garantiefall', 'Garantiefall'),
    ('btn_step_plus100', '+100'),
    ('btn_step_minus100', '-100'),
    ('btn_vorlage', 'Vorlage'),
    ('btn_beenden', 'Beenden'),
    ('btn_sync', 'Abgleich'),
    ('btn_einstellungen', 'Einstellungen'),
    ('btn_hinzufuegen', 'Hinzufügen'),
    ('btn_kamera', 'Kamera'),
    ('btn_freigeben', 'Freigeben'),
    ('btn_anzeigen', 'Anzeigen'),
    ('btn_uebernehmen', 'Übernehmen'),
]


def words():
    """Gives each listed button its word, and each listed image view its shape, in the layout that holds it."""
    strings = os.path.join(RES, 'values', 'strings.xml')
    text = open(strings, encoding='utf-8').read()
    added = ''.join('  <string name="%s">%s</string>\n' % (n, v) for n, v in NEW_STRINGS
                    if 'name="%s"' % n not in text)
    with open(strings, 'w', encoding='utf-8') as f:
        f.write(text.replace('</resources>', added + '</resources>'))
    for line in WORDS.strip().splitlines():
        layout, view, action, word, picture = (line.split() + [''])[:5]
        path = os.path.join(RES, 'layout', layout + '.xml')
        xml = open(path, encoding='utf-8').read()
        m = re.search(r'^([ \t]*)<[\w.]+ android:id="@\+id/%s"' % view, xml, re.M)
        assert m, '%s has no %s' % (layout, view)
        tag = xml[m.start():xml.index('>', m.end())]
        if 'src' in action and 'android:src=' not in tag:
            xml = xml[:m.end()] + ' android:src="@drawable/%s"' % picture + xml[m.end():]
        if action == 'text' and 'android:text=' not in tag:
            xml = xml[:m.end()] + ' android:text="@string/%s"' % word + xml[m.end():]
        label = '%s<TextView android:layout_width="wrap_content" android:layout_height="wrap_content" ' \
                'android:labelFor="@+id/%s" android:text="@string/%s"/>\n' % (m.group(1), view, word)
        if 'label' in action and label not in xml:
            xml = xml[:m.start()] + label + xml[m.start():]
        with open(path, 'w', encoding='utf-8') as f:
            f.write(xml)


if __name__ == '__main__':
    drawables()
    words()
