/*
 * Seeds projects, employees, devices and service types for the picker tests. It calls
 * DataSyncManager's private save methods through reflection, so rows are stored the way a
 * master-data sync stores them. seed needs an activity only to construct the manager. The small
 * factories fill just the fields these tests read.
 */
package de.bravonor.search;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.Date;

import app.model.ValueList;
import app.model2.Building;
import app.model2.Employee;
import app.model2.GeContent;
import app.model2.ServiceType;
import app.sync.DataSyncManager;

/** Test data: a few projects, employees, devices and kinds of service, saved as the master-data sync saves them (DataSyncManager's save methods). */
public final class MasterData {
    private MasterData() {
    }

    public static void seed(Activity activity) throws Exception {
        DataSyncManager sync = new DataSyncManager(activity, "127.0.0.1", "8080", "test", true); // no call to the server
        save(sync, "saveBauvorhaben", project(1001, "Kanalsanierung Hauptstraße"));
        save(sync, "saveBauvorhaben", project(1002, "Neubau Kita Sonnenweg"));
        save(sync, "saveBauvorhaben", project(1004, "Brückeninstandsetzung B 75"));
        // Employees pass a trailing true as the mobile-recording flag, which selects the save
        // overload taking a boolean.
        save(sync, "saveMitarbeiter", employee(103, "Wagner", "Stefan"), true);
        save(sync, "saveMitarbeiter", employee(104, "Hoffmann", "Jan"), true);
        save(sync, "saveMitarbeiter", employee(105, "Yilmaz", "Ali"), true);
        save(sync, "saveGeraet", device(2001, "Mobilbagger Liebherr A 914", "GE2001", null));
        save(sync, "saveGeraet", device(2002, "Minibagger Kubota KX057", "GE2002", "04A3B2C1")); // NFC tag as customer code
        save(sync, "saveGeraet", device(2004, "Rüttelplatte Bomag BPR 35", "GE2004", null));
        save(sync, "saveLeistungsart", service(11, "Pflasterarbeiten", 110));
        save(sync, "saveLeistungsart", service(12, "Asphalt fräsen", 120));
        save(sync, "saveLeistungsart", service(13, "Pflaster aufnehmen", 130));
    }

    /** Calls the sync's private save method for one row (and the mobile-recording flag of employees). */
    private static void save(DataSyncManager sync, String method, Object row, Object... flag) throws Exception {
        // getDeclaredMethod matches the row's runtime class exactly; one or more flags pick the
        // (row, boolean) version, and only the first flag is used.
        Method save = flag.length == 0 ? DataSyncManager.class.getDeclaredMethod(method, row.getClass())
                : DataSyncManager.class.getDeclaredMethod(method, row.getClass(), boolean.class);
        save.setAccessible(true);
        // Passes the row alone or the row and the first flag, matching the signature chosen above.
        save.invoke(sync, flag.length == 0 ? new Object[] {row} : new Object[] {row, flag[0]});
    }

    private static Building project(int id, String name) {
        Building b = new Building(id, name);
        b.city = "Bremen";
        return b;
    }

    private static Employee employee(int id, String name, String firstName) {
        Employee e = new Employee();
        e.id = id;
        e.name = name;
        e.firstName = firstName;
        e.commercial = true;
        return e;
    }

    private static ServiceType service(int id, String name, int number) {
        ServiceType s = new ServiceType();
        s.id = id;
        s.name = name;
        s.serviceKind = number;
        return s;
    }

    private static GeContent device(int id, String name, String scanCode, String customerCode) {
        GeContent d = new GeContent(id, name);
        d.code = scanCode;
        d.unit = customerCode;
        d.note = "Bagger";
        d.dueDate = new Date();
        // Each device gets a project list built with the device passed to it.
        d.projects = new ValueList<>(d);
        return d;
    }
}
