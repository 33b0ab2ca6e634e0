CREATE TABLE Stundenerfassung (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ErfasserId INTEGER, VoreinstellungStundenArt TEXT, VoreinstellungKostenstelle INTEGER, Voreinstellung_ID_SW_Grund INTEGER, Bemerkung TEXT, VoreinstellungDatum TEXT, Auftragbezogen INTEGER DEFAULT 0, GuidID BLOB, Status INTEGER DEFAULT 0)
#
CREATE TABLE Stundenerfassung_Mitarbeiter (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_Mitarbeiter INTEGER, stunden REAL)
#
CREATE TABLE Stundenerfassung_MitarbeiterData (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Stundenerfassung_Mitarbeiter INTEGER, ID_Kostenstelle INTEGER, BlockNummer INTEGER, ID_StundenArt TEXT, BeginnStd INTEGER, BeginnMin INTEGER, EndeStd INTEGER, EndeMin INTEGER, Pause REAL, Stunden REAL, ID_SWGrund INTEGER, ID_Auftrag INTEGER)
#
CREATE TABLE Stundenerfassung_Mitarbeiter_Pausen (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Stundenerfassung_MitarbeiterData INTEGER, BlockNummer INTEGER, BeginnStd INTEGER, BeginnMin INTEGER, EndeStd INTEGER, EndeMin INTEGER, Pause REAL, RecordDate TEXT, Status INTEGER DEFAULT 0)
#
CREATE TABLE Stundenerfassung_Fahrer (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_PersonalNr_Fahrer INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, ID_Kostenstelle_Fahrzeug INTEGER, Fahrtzeit REAL, Fahrtkilometer REAL, ID_Auftrag INTEGER, ContainerID INTEGER)
#
CREATE TABLE FahrzeugStunden_Container (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung_Fahrzeug INTEGER, ID_Kostenstelle_Container INTEGER, ID_Kostenstelle_Ref INTEGER, Bezeichnung TEXT, Kostenstellen_Art TEXT, Mode INTEGER, Mobilerfassbar INTEGER)
#
CREATE TABLE Stundenerfassung_Geraet (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_Geraet INTEGER, stunden REAL, ContainerID INTEGER)
#
CREATE TABLE Stundenerfassung_GeraeteData (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung_Geraet INTEGER, ID_Kostenstelle INTEGER, BlockNummer INTEGER, BeginnStd INTEGER, BeginnMin INTEGER, EndeStd INTEGER, EndeMin INTEGER, stillstandStd INTEGER, stillstandMin INTEGER, Stunden REAL, zusatzerfassung_anfangsstand REAL, zusatzerfassung_endStand REAL, MaStundenMitarbeiterID INTEGER, TagesgeraetStillstand INTEGER, ID_Auftrag INTEGER)
#
CREATE TABLE GeraeteStunden_Container (ID_Erfassung_Geraet INTEGER, ID_Kostenstelle_Container INTEGER, ID_Kostenstelle_Ref INTEGER, Bezeichnung TEXT, Kostenstellen_Art TEXT, Mode INTEGER, Mobilerfassbar INTEGER)
#
CREATE TABLE Stundenerfassung_ZusatzInfo (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_Baustelle INTEGER, Bemerkung TEXT, ZusatzInfo TEXT, ID_schluessel_wetterinfo INTEGER, maxTemp INTEGER, minTemp INTEGER, Aufbereitungensmenge REAL, ID_Auftrag INTEGER)
#
CREATE TABLE Stundenerfassung_Auftraege (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ID_Stundenerfassung INTEGER, ID_Kostenstelle INTEGER, BeginnStd INTEGER, BeginnMin INTEGER, EndeStd INTEGER, EndeMin INTEGER, Status INTEGER DEFAULT 0, ID_StundenArt TEXT, ID_SWGrund INTEGER, GuidID BLOB, ServerID INTEGER)
#
CREATE TABLE Zulagenerfassung (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_PersonalNr_Mitarbeiter INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, ID_Erfassung INTEGER, ID_MitarbeiterErfassung INTEGER, RecordDate TEXT, ID_Zulagen INTEGER, Menge REAL, Status INTEGER DEFAULT 0, Kommentar TEXT)
#
CREATE TABLE Leistungserfassung_BAS (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ID_StundenErfassung INTEGER, ID_Leistungsart INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, Stunden REAL, Status INTEGER DEFAULT 0)
#
CREATE TABLE Leistungserfassung_BAS_MITARBEITER (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Stundenerfassung_Mitarbeiter INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, ID_LeistungBAS INTEGER, ID_Erfassung INTEGER, Status INTEGER DEFAULT 0, RecordDate TEXT, Stunden REAL)
#
CREATE TABLE Leistungserfassung_BAS_GERAET (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_LeistungErfassung INTEGER, Stunden REAL, RecordDate TEXT)
#
CREATE TABLE LeistungsErfassungMain (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ID_StundenErfassung INTEGER, GuidID BLOB, ID_Bauvorhaben INTEGER, Baufortschritt_Info TEXT, Status INTEGER DEFAULT 0)
#
CREATE TABLE Leistungserfassung_LV (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ID_StundenErfassung INTEGER, PosNr_Gesamt TEXT, MainID INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, MA_Stunden REAL, IstTeilleistung INTEGER, TeilleistungText TEXT, LeistungsOrt TEXT, ID_Nachtrag INTEGER, Menge REAL, Status INTEGER DEFAULT 0, ID_LV INTEGER)
#
CREATE TABLE LeistungLV_Nachtraege (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Kostenstelle INTEGER, ID_Schluessel_Art TEXT, ID_StundenErfassung INTEGER, ID_Parent INTEGER, Einzelpreis REAL, Bezeichnung TEXT, PosText TEXT, PosNr_Gesamt TEXT, Positionsnummer TEXT, LV_Einheit INTEGER, VA_Einheit INTEGER, LV_Menge REAL, VA_Menge REAL, RecordDate TEXT, ID_LV INTEGER, Status INTEGER DEFAULT 0)
#
CREATE TABLE Mengenermittlung (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_LV_Erfassung INTEGER, PosNr INTEGER, Kennzeichen TEXT, Erlaeuterung TEXT, Faktor REAL, ErgebnisFaktor REAL, ID_Formel INTEGER, FN_REB TEXT, BerechnungFormel TEXT, Berechnung TEXT, ErgebnisFormel TEXT, Wert1 REAL, Wert2 REAL, Wert3 REAL, Wert4 REAL, Wert5 REAL, Wert6 REAL, ID_ME_SERVER INTEGER, Status INTEGER DEFAULT 0, RecordDate TEXT, ID_LV INTEGER)
#
CREATE TABLE Werkstattauftrag (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_StundenErfassung INTEGER, ID_Kostenstelle INTEGER, Zaehlerstand REAL, EinheitID INTEGER, ErfassteStunden REAL, RecordDate TEXT, WerkstattAuftragsnummer TEXT, IstGarantiefall INTEGER, IstSchadensfall INTEGER, Information TEXT, Kosten REAL, Status INTEGER DEFAULT 0)
#
CREATE TABLE Planung (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ErfasserId INTEGER, VoreinstellungStundenArt TEXT, VoreinstellungKostenstelle INTEGER, Voreinstellung_ID_SW_Grund INTEGER, Bemerkung TEXT, VoreinstellungDatum TEXT, Auftragbezogen INTEGER DEFAULT 0, GuidID BLOB, Status INTEGER DEFAULT 0)
#
CREATE TABLE Planung_Mitarbeiter (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_Mitarbeiter INTEGER, stunden REAL)
#
CREATE TABLE Planung_MitarbeiterData (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Stundenerfassung_Mitarbeiter INTEGER, ID_Kostenstelle INTEGER, BlockNummer INTEGER, ID_StundenArt TEXT, BeginnStd INTEGER, BeginnMin INTEGER, EndeStd INTEGER, EndeMin INTEGER, Pause REAL, Stunden REAL, ID_SWGrund INTEGER, ID_Auftrag INTEGER)
#
CREATE TABLE Planung_Fahrer (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_PersonalNr_Fahrer INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, ID_Kostenstelle_Fahrzeug INTEGER, Fahrtzeit REAL, Fahrtkilometer REAL, ID_Auftrag INTEGER, ContainerID INTEGER)
#
CREATE TABLE Planung_Geraet (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_Geraet INTEGER, stunden REAL, ContainerID INTEGER)
#
CREATE TABLE Planung_GeraeteData (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung_Geraet INTEGER, ID_Kostenstelle INTEGER, BlockNummer INTEGER, BeginnStd INTEGER, BeginnMin INTEGER, EndeStd INTEGER, EndeMin INTEGER, stillstandStd INTEGER, stillstandMin INTEGER, Stunden REAL, zusatzerfassung_anfangsstand REAL, zusatzerfassung_endStand REAL, MaStundenMitarbeiterID INTEGER, TagesgeraetStillstand INTEGER, ID_Auftrag INTEGER)
#
CREATE TABLE Planung_ZusatzInfo (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Erfassung INTEGER, RecordDate TEXT, ID_Baustelle INTEGER, Bemerkung TEXT, ZusatzInfo TEXT, ID_schluessel_wetterinfo INTEGER, maxTemp INTEGER, minTemp INTEGER, Aufbereitungensmenge REAL, ID_Auftrag INTEGER)
#
CREATE TABLE Planung_Leistungserfassung_BAS (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ID_StundenErfassung INTEGER, ID_Leistungsart INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, Stunden REAL, Status INTEGER DEFAULT 0)
#
CREATE TABLE Planung_Leistungserfassung_BAS_GERAET (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_LeistungErfassung INTEGER, Stunden REAL, RecordDate TEXT)
#
CREATE TABLE Anmeldung (ID INTEGER PRIMARY KEY AUTOINCREMENT, Datum TEXT, ID_Kostenstelle_Bauvorhaben INTEGER, ErfasserId INTEGER, Latitude REAL, Longitude REAL, ID_StundenArt TEXT, Status INTEGER DEFAULT 0, RecordDate TEXT, MeldungInfo TEXT, ID_Server INTEGER, ID_StundenErfassung INTEGER, Abmeldung INTEGER DEFAULT 0)
#
CREATE TABLE AnmeldungMitarbeiter (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Anmeldung INTEGER, ID_Mitarbeiter INTEGER)
#
CREATE TABLE NachunternehmerErfassung (ID INTEGER PRIMARY KEY AUTOINCREMENT, ErfassungDate TEXT, ID_Kostenstelle INTEGER, ID_Kontakt INTEGER, Nachunternehmer TEXT, Taetigkeiten TEXT, BaufortschrittOK INTEGER, Verstaerkung INTEGER, Schlechtwetter INTEGER, Bauunterbrechung INTEGER, Gesamtstunden REAL, Status INTEGER DEFAULT 0, RecordDate TEXT, Notizen TEXT, ID_Server INTEGER)
#
CREATE TABLE NachunternehmerErfassungMitarbeiter (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_NachunternehmerErfassung INTEGER, AnzahlMitarbeiter INTEGER, AnzahlStunden REAL, GesamtStunden REAL)
#
CREATE TABLE MaterialerfassungLieferschein (ID INTEGER PRIMARY KEY AUTOINCREMENT, LieferDate TEXT, ID_Kostenstelle INTEGER, Kostenstellen_Art TEXT, ID_Kostenstelle_Abgang INTEGER, Kostenstellen_Art_Abgang TEXT, LieferscheinNr TEXT, Verrechnung TEXT, Status INTEGER DEFAULT 0, RecordDate TEXT, ID_Server INTEGER)
#
CREATE TABLE Materialerfassung (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Lieferschein INTEGER, PosNr INTEGER, ID_Artikel INTEGER, Menge REAL, Status INTEGER DEFAULT 0, Barcode TEXT, RecordDate TEXT)
#
CREATE TABLE GeraeteVeraenderung (ID INTEGER PRIMARY KEY AUTOINCREMENT, VeraenderungDatum TEXT, ID_Kostenstelle_Zugang INTEGER, ID_Kostenstelle_Abgang INTEGER, BelegNummer TEXT, Status INTEGER DEFAULT 0, RecordDate TEXT, ID_Server INTEGER, Infotext TEXT)
#
CREATE TABLE GeraeteVeraenderungPosition (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_GeraeteVeraenderung INTEGER, ID_Kostenstelle_Geraet INTEGER, Menge INTEGER, RecordDate TEXT)
#
CREATE TABLE GeraeteTransfer (ID INTEGER PRIMARY KEY AUTOINCREMENT, TransferDatum TEXT, ID_Kostenstelle_Zugang INTEGER, ID_Kostenstelle_Abgang INTEGER, BelegNummer INTEGER, Status INTEGER DEFAULT 0, RecordDate TEXT, Infotext TEXT, ID_PersonalNr_Erfasser_Annahme INTEGER, ID_PersonalNr_Erfasser INTEGER, ID_PersonalNr_Aenderung INTEGER, UUID_GeraeteTransfer BLOB, BelegStatus INTEGER, UUID_NextTransfer BLOB)
#
CREATE TABLE GeraeteTransferPosition (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_GeraeteTransfer INTEGER, ID_Kostenstelle_Geraet INTEGER, Menge INTEGER, RecordDate TEXT, Status INTEGER DEFAULT 0, UUID_Pos BLOB, geliefert INTEGER DEFAULT 0, UUID_GeraeteTransfer BLOB)
#
CREATE TABLE GeraeteMeldungen (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ErfasserId INTEGER, ID_Kostenstelle_Geraet INTEGER, ID_Kostenstelle_Bauvorhaben INTEGER, BleibtaufBaustelle INTEGER, StartDatum TEXT, EndDatum TEXT, Status INTEGER DEFAULT 0, ZaehlerStart REAL, ZaehlerEnd REAL, BuchungsArt INTEGER, EinAusBuchen INTEGER, Freimeldung TEXT, Information TEXT)
#
CREATE TABLE Bestellung (ID INTEGER PRIMARY KEY AUTOINCREMENT, Datum TEXT, DatumLieferung TEXT, ID_Kostenstelle INTEGER, ID_Guid BLOB, BestellStatus INTEGER, LieferscheinNr TEXT, Datum_Aenderung TEXT, Status INTEGER DEFAULT 0, StatusInfo TEXT, BestellInfo TEXT, RecordDate TEXT)
#
CREATE TABLE BestellungPositionen (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Bestellung INTEGER, ID_Guid BLOB, ID_BestellungGuid BLOB, ID_Artikel INTEGER, Menge REAL, MengeGeliefert REAL, Preis REAL, Bemerkung TEXT, Datum_Aenderung TEXT, RecordDate TEXT)
#
CREATE TABLE Fotodokumentation (ID INTEGER PRIMARY KEY AUTOINCREMENT, RecordDate TEXT, ID_Kostenstelle INTEGER, ID_Bereich INTEGER, ID_Server INTEGER, Beschreibung TEXT, ErfassungDate TEXT, ID_Erfasser INTEGER, Status INTEGER DEFAULT 0)
#
CREATE TABLE Fotos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_Fotodokumentation INTEGER, ID_Server INTEGER, FilePath TEXT, FileSize INTEGER, Orientation INTEGER, Tumbnail BLOB, Latitude REAL, Longitude REAL, RecordDate TEXT, FilteType INTEGER, DateTaken TEXT, FotoWidth INTEGER, FotoHight INTEGER, Status INTEGER DEFAULT 0, TumbnailWidth INTEGER, TumbnalHight INTEGER)
#
