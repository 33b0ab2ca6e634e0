/*
 * Saves a new subcontractor record with two worker rows, reads it back by its id, and compares
 * each field. It then deletes one worker row and saves the same record again. A third read must
 * show that only the remaining row is left.
 */
package app.data;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model2.ContractorWorker;
import app.model2.NachunternehmerErfassung;
import state.AppState;

/** A subcontractor record saved by SubcontractorEntrySaver and read back by ContractorReader (NachunternehmerErfassung). */
@RunWith(RobolectricTestRunner.class)
public class SubcontractorEntrySaverTest {

    @Before
    public void openDatabase() {
        // Each test gets a fresh database, and settings are cleared so they are read from it.
        AppState.database = new BaumobilDao(RuntimeEnvironment.getApplication());
        AppState.settings = null;
    }

    @Test
    public void recordSavedAndReadBackWithItsWorkers() {
        Calendar c = Calendar.getInstance();
        // Calendar.set leaves milliseconds as they were, so they are zeroed on the next line, or
        // the Date read back would not equal this one.
        c.set(2024, Calendar.MARCH, 12, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date day = c.getTime();

        // Id -1 builds an empty record that save() inserts and then gives a positive id.
        NachunternehmerErfassung entry = new NachunternehmerErfassung(-1); // screen 801: a new record
        entry.date = day;
        entry.costCenterId = 500;
        entry.contractorId = 7;
        entry.contractorName = "Tiefbau GmbH";
        entry.activities = "Graben";
        entry.badWeather = true;
        // Three workers at 8.0 hours each; the next row is two workers at 4.5 hours.
        entry.workers.add(new ContractorWorker(entry, -1, -1, 3, 8.0, 0.0));
        entry.workers.add(new ContractorWorker(entry, -1, -1, 2, 4.5, 0.0));
        // Set by hand, not computed: 3 × 8.0 + 2 × 4.5 = 24 + 9 = 33.0.
        entry.totalHours = 33.0;
        assertTrue(entry.save());
        assertTrue(entry.id > 0);

        NachunternehmerErfassung read = new NachunternehmerErfassung(entry.id);
        assertEquals(day, read.date);
        assertEquals(500, read.costCenterId);
        assertEquals(7, read.contractorId);
        assertEquals("Tiefbau GmbH", read.contractorName);
        assertEquals("Graben", read.activities);
        assertTrue(read.badWeather);
        // interruption and status were never set, so they read back as false and 0.
        assertFalse(read.interruption);
        assertEquals(33.0, read.totalHours, 1e-9);
        assertEquals(0, read.status);
        assertEquals(2, read.workers.size());
        // The worker rows come back in the order they were added.
        assertEquals(3, read.workers.get(0).getWorkerCount());
        assertEquals(8.0, read.workers.get(0).getHours(), 1e-9);
        assertEquals(4.5, read.workers.get(1).getHours(), 1e-9);

        // a worker row taken out is deleted on the next save, the record keeps its id
        read.workers.remove(0);
        // Saving the read copy deletes the dropped row; the next read keeps only the two-worker
        // row.
        assertTrue(read.save());
        NachunternehmerErfassung again = new NachunternehmerErfassung(entry.id);
        assertEquals(1, again.workers.size());
        assertEquals(2, again.workers.get(0).getWorkerCount());
    }
}
