CREATE TABLE Artikel (ID_Artikel INTEGER PRIMARY KEY, ID_ArtikelUnterGruppe INTEGER, ID_ArtikelGruppe INTEGER, Artikelnr TEXT, Listenpreis REAL, Bezeichnung TEXT, VerfuegbarFuer INTEGER, Verfuegbar_Ab TEXT, Status INTEGER, Scancode TEXT, Einheit TEXT, Beschreibung TEXT, extendedArtikelNummer TEXT)
#
CREATE TABLE ArtikelDokuments (ID_Artikel INTEGER, ID_ArtikelDokuments BLOB, DokumentType INTEGER, Orientation INTEGER, Thumbnail BLOB, PRIMARY KEY (ID_Artikel, ID_ArtikelDokuments))
#
CREATE TABLE Artikelgruppen (ID_ArtikelGruppe INTEGER PRIMARY KEY, Gruppennr TEXT, Bezeichnung TEXT)
#
CREATE TABLE ArtikelUntergruppen (ID_ArtikelUnterGruppe INTEGER PRIMARY KEY, ID_ArtikelGruppe INTEGER, UnterGruppennr TEXT, Bezeichnung TEXT)
#
CREATE TABLE Bauvorhaben (ID_Kostenstelle INTEGER PRIMARY KEY, Bezeichnung TEXT, Info TEXT, Strasse TEXT, Ort TEXT, Ortsteil TEXT, Postleitzahl TEXT, Breitengrad REAL, Laengengrad REAL, Radius REAL, ID_Auftraggeber INTEGER, ID_Bauleiter INTEGER, BaustellenArt INTEGER, LV INTEGER, Arge INTEGER, GewerbeAufsicht INTEGER, GewerbeAufsichtText TEXT, ID_Kostenstelle_ext TEXT, LastUpdate TEXT, MaxArbeitszeitUeberschreitung INTEGER, AusnahmeGenehmigungVon TEXT, AusnahmeGenehmigungBis TEXT)
#
CREATE TABLE Bauvorhaben_Auftraggeber (ID_Kostenstelle_Bauvorhaben INTEGER, ID_Auftraggeber INTEGER, UNIQUE (ID_Kostenstelle_Bauvorhaben, ID_Auftraggeber))
#
CREATE TABLE Bauvorhaben_BAS_Vorgaben (ID_Kostenstelle_Bauvorhaben INTEGER, ID_Leistungsart INTEGER, RecordDate TEXT)
#
CREATE TABLE Bauvorhaben_LV (ID_LV INTEGER PRIMARY KEY, ID_Kostenstelle_Bauvorhaben INTEGER, Beschreibung TEXT, FreigabeAb TEXT, LVDate TEXT)
#
CREATE TABLE Baustellenarten (Id INTEGER PRIMARY KEY, Bezeichnung TEXT)
#
CREATE TABLE DokumentationsBereich (ID INTEGER PRIMARY KEY, Bereich TEXT, RecordDate TEXT)
#
CREATE TABLE FahrzeugArten (ID INTEGER PRIMARY KEY, Bezeichnung TEXT)
#
CREATE TABLE FahrzeugZeiten (Stunden INTEGER, Minuten INTEGER)
#
CREATE TABLE Fahrzeuge (ID_Kostenstelle INTEGER PRIMARY KEY, Bezeichnung TEXT, Erstzulassung TEXT, Seriennummer TEXT, Fahrzeug_Art TEXT, ID_Kostenstelle_ext TEXT, Scancode TEXT, KundenScanCode TEXT, IsContainer INTEGER DEFAULT 0)
#
CREATE TABLE Formeln (ID INTEGER PRIMARY KEY, FN_REB TEXT, Formel TEXT, Kennzeichen TEXT, Bezeichnung TEXT, Hinweiss TEXT, Bild BLOB)
#
CREATE TABLE Geraete (ID_Kostenstelle INTEGER PRIMARY KEY, Bezeichnung TEXT, Anschaffungsdatum TEXT, Seriennummer TEXT, Geraete_Art TEXT, Leistungsgeraet INTEGER, ZusatzErfassung INTEGER, ZaehlerStand REAL, LastUpdate TEXT, UseTelematik INTEGER, ID_Kostenstelle_ext TEXT, Scancode TEXT, KundenScanCode TEXT, IsContainer INTEGER DEFAULT 0)
#
CREATE TABLE geraeteArten (ID INTEGER PRIMARY KEY, Bezeichnung TEXT)
#
CREATE TABLE Kontakte (ID_Kontakt INTEGER PRIMARY KEY, Firma TEXT, Zusatz TEXT, Strasse TEXT, PostLeitzahl TEXT, Ortsteil TEXT, Ort TEXT, Telefon TEXT, Beschreibung TEXT, Email TEXT, KontaktArt INTEGER, Lieferant INTEGER)
#
CREATE TABLE Kostenstelle_Container (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Kostenstelle_Container INTEGER, ID_Kostenstelle_Ref INTEGER, Bezeichnung TEXT, Kostenstellen_Art TEXT, Mode INTEGER, Mobilerfassbar INTEGER)
#
CREATE TABLE Leistungsartengruppen (ID_Leistungsartgruppe INTEGER PRIMARY KEY, Bezeichnung TEXT)
#
CREATE TABLE Leistungsarten (ID_Leistungsart INTEGER PRIMARY KEY, ID_Leistungsartgruppe INTEGER, Bezeichnung TEXT, Beschreibung TEXT, LeistungsArtNr TEXT)
#
CREATE TABLE Leistungverzeichnis (ID INTEGER PRIMARY KEY, ID_Kostenstelle INTEGER, ID_Schluessel_Art TEXT, ID_StundenErfassung INTEGER, ID_Parent INTEGER, Einzelpreis REAL, Bezeichnung TEXT, PosText TEXT, PosNr_Gesamt TEXT, Positionsnummer TEXT, LV_Einheit INTEGER, VA_Einheit INTEGER, LV_Menge REAL, VA_Menge REAL, RecordDate TEXT, ID_LV INTEGER, Summe_Menge REAL, Summe_Stunden REAL, Kalk_MA_Stunden REAL)
#
CREATE TABLE Mengeneinheiten (ID INTEGER PRIMARY KEY, Mengeneinheit TEXT, RecordDate TEXT)
#
CREATE TABLE MerkmalGruppe (ID INTEGER PRIMARY KEY, Bezeichnung TEXT, RecordDate TEXT)
#
CREATE TABLE Mitarbeiter (ID_PersonalNr INTEGER PRIMARY KEY, Name TEXT, Vorname TEXT, Bauleiter INTEGER, GruppenLeiter INTEGER, TelefonMobil TEXT, TelefonPrivat TEXT, Gewerblich INTEGER, ALT_IDErfasser TEXT, GruppeID INTEGER, MobileErfassung INTEGER, Scancode TEXT, MehrArbeitErlaubt INTEGER, ID_PersonalNr_ext TEXT)
#
CREATE TABLE PausenZeiten (Stunden INTEGER, Minuten INTEGER)
#
CREATE TABLE Qualifikation (ID_Qualifikation INTEGER PRIMARY KEY, Nummer TEXT, ID_QualifikationGruppe INTEGER, Bezeichnung TEXT, Gueltigkeit_Monate INTEGER, Zusatzinfo TEXT, DokumentErwartet INTEGER, ErinnerungTageVorAblauf INTEGER, Erinnerung INTEGER, SichtbarPolierApp INTEGER, Q_Typ TEXT, Bereich TEXT, ContentType TEXT)
#
CREATE TABLE SWGruende (Id INTEGER PRIMARY KEY, SWText TEXT)
#
CREATE TABLE Stundenarten (ID_Stundenart TEXT PRIMARY KEY, Bezeichnung TEXT, Beschreibung TEXT, Auswahl TEXT, Kostenstelle INTEGER)
#
CREATE TABLE Textbaustein (ID_Bausteinnr INTEGER PRIMARY KEY, Bausteinnr TEXT, ID_Textbaustein_Untergruppe INTEGER, ID_Textbaustein_Gruppe INTEGER, Bezeichnung TEXT, BauSteinText TEXT)
#
CREATE TABLE Textbaustein_Gruppe (ID_Gruppennr INTEGER PRIMARY KEY, Gruppennr TEXT, Bezeichnung TEXT)
#
CREATE TABLE Textbaustein_Untergruppe (ID_untergruppennr INTEGER PRIMARY KEY, Untergruppennr TEXT, ID_Textbaustein_Gruppe INTEGER, Bezeichnung TEXT)
#
CREATE TABLE WetterBedingungen (Id INTEGER PRIMARY KEY, BedingungText TEXT)
#
CREATE TABLE Zulagen (ID_Zulage INTEGER PRIMARY KEY, ID_Gruppennr INTEGER, ID_UnterGruppennr INTEGER, Bezeichnung TEXT, Hinweiss TEXT, Einheit TEXT)
#
CREATE TABLE Zulagengruppen (ID_Gruppennr INTEGER PRIMARY KEY, Bezeichnung TEXT)
#
CREATE TABLE Zulagenuntergruppen (ID_UnterGruppennr INTEGER PRIMARY KEY, ID_Gruppennr INTEGER, Bezeichnung TEXT)
#
CREATE TABLE SyncDatum (ID INTEGER PRIMARY KEY AUTOINCREMENT, Typ INTEGER, Datum TEXT, Log TEXT)
#
CREATE TABLE SyncLog (ID INTEGER PRIMARY KEY AUTOINCREMENT, Typ INTEGER, Datum TEXT, Log TEXT)
#
