/*
 * Reads one hour recording and its dependent rows from the local SQLite database into a
 * caller-supplied HourRecording. load() opens a readable handle and reads the main row, whose ID
 * becomes the planning id that keys the worker, driver and device queries. It then walks each
 * child table, attaching time blocks per worker, time entries per device and, for some records,
 * container lists. A fixed sequence of protected methods, several of them empty here, lets
 * subclasses add more sections in the same pass. The handle is closed when load() ends, and read
 * errors are logged and rethrown as SQLioException, except in the two container readers, which
 * only log.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ActivityHelper;
import app.model.TimeOfDay;
import app.model.ValueList;
import app.model2.Assignment;
import app.model2.CostCenter;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.ProjectRef;
import app.model2.TimeEntry;
import app.model2.PlanningEntry;
import app.model2.WorkType;
import state.AppState;

/**
 * A class for reading a time recording from its SQL database representation.
 */	

public class TimeRecordReader {
	
	
	protected static String logTag = TimeRecordReader.class.getSimpleName() + ",";
	
	/**
	 * Of these table names, the class itself queries mainTable, workerTable, workerDataTable,
	 * driverTable, vehicleContainerTable, deviceTable, deviceContainerTable and deviceDataTable;
	 * all are protected, so subclasses can use them too.
	 */
	protected String mainTable = "Stundenerfassung";
	protected String workerTable = "Stundenerfassung_Mitarbeiter";
	protected String workerDataTable = "Stundenerfassung_MitarbeiterData";
	protected String workerBreakTable = "Stundenerfassung_Mitarbeiter_Pausen";
	protected String driverTable = "Stundenerfassung_Fahrer";
	protected String vehicleContainerTable = "FahrzeugStunden_Container";
	protected String deviceTable = "Stundenerfassung_Geraet";
	protected String deviceContainerTable = "GeraeteStunden_Container";
	protected String deviceDataTable = "Stundenerfassung_GeraeteData";
	
	protected String additionalInfoTable = "Stundenerfassung_ZusatzInfo";
	
	protected String basTable = "Leistungserfassung_BAS";
	protected String basDeviceTable = "Leistungserfassung_BAS_GERAET";
	protected String basWorkerTable = "Leistungserfassung_BAS_MITARBEITER";
	
	protected String lvTable = "Leistungserfassung_LV";
	
	
	protected String mainRecordTable = "LeistungsErfassungMain";
	protected String orderTable = "Stundenerfassung_Auftraege";
	
	/**
	 * Filled by the read steps; later steps read back values set earlier, such as getPlanningId()
	 * and getWorkerId().
	 */
	protected HourRecording record;

	
	protected int recordId = 0;
	
	/**
	 * Assigned in load() and closed when it ends, so the read methods only work while load() runs.
	 */
	SQLiteDatabase database = null;
	
	int unusedCount = 0;
	
	
	
	
	public TimeRecordReader( HourRecording record, int recId)

	{
		this.record = record;
		this.recordId = recId;
	}
	
	/**
	 * Read driver records for the corresponding time recording.
	 * 
	 * @param record
	 */
	private void readDriverRecords(HourRecording record)
	{
		
		String query;
		query = "SELECT ID, ID_Erfassung, RecordDate ,ID_PersonalNr_Fahrer" +
				", ID_Kostenstelle_Bauvorhaben , ID_Kostenstelle_Fahrzeug" +
				",Fahrtzeit,Fahrtkilometer,ID_Auftrag,"+
				" ContainerID" +
				" FROM " + driverTable + " WHERE ID_Erfassung=?";
		
		// Unless allContainers is set, only rows with ContainerID 0 are read; with it set, rows
		// for every container id come back and the nested container lookup is skipped.
		if (! (record.allContainers)) {
			query += " AND ContainerID=0";
			
		}
		
		
		Cursor qDriver;
		try {
			// The flag starts as empty and the first row clears it, so a query with no rows leaves
			// it true.
			record.setDriverListEmpty(true);
			qDriver = database.rawQuery( query,
					new String[] {String.valueOf(record.getPlanningId()) });
		
			if (qDriver != null) {
				while (qDriver.moveToNext()) {
					// Cost center from ID_Kostenstelle_Bauvorhaben; a missing one becomes a
					// placeholder with id -1 and an empty name, so Assignment is not given null.
					CostCenter costCenter = AppState.getDatabase().getCostCenter
							(qDriver.getInt(4),"???");
					if (costCenter == null) {
						costCenter = new CostCenter(-1, "");
					}
					
					// Constructed from ID_Kostenstelle_Fahrzeug, the cost center, the driver's
					// personnel number and ID_Auftrag; afterwards Fahrtzeit goes to ratio,
					// Fahrtkilometer to factor and ContainerID to sortIndex.
					Assignment aData = new Assignment
							(qDriver.getInt(5), costCenter, 
							qDriver.getInt(3),
							qDriver.getInt(8));

					aData.id = qDriver.getInt(0);
					aData.positionId = qDriver.getInt(1);
					aData.date = AppUtils.parseDate
							(qDriver.getString(2));
					
					aData.ratio = qDriver.getDouble(6);
					aData.factor = qDriver.getDouble(7);
					aData.sortIndex = qDriver.getInt(9);
					
					record.getVehicles().add(aData);
					
					record.setDriverListEmpty(false);  
					
					// Containers are read only when getWorkerId() is 1 and the query was limited
					// to ContainerID 0; readVehicleContainers queries by aData.id, which is set
					// above.
					if ((record.getWorkerId() == 1)
							&& (! record.allContainers) ) {
					
						readVehicleContainers(aData); 
					}
				}
				qDriver.close();
			}
			
		} catch (Exception e) {
			Log.e("bau-mobil", logTag
					+ "ReadFahrerErfassung:" + driverTable +  
					" " + e.getLocalizedMessage());
			throw new SQLioException
				("ReadFahrerErfassung:" + driverTable +  
						" " + e.getLocalizedMessage());
		} finally {
		}
	}


	
	/**
	 * Read device records for the corresponding time recording.
	 * 
	 * @param record
	 */
	private void readDeviceRecords(HourRecording record)  {
		
		String query;
		query = "SELECT ID, ID_Erfassung, RecordDate ,ID_Geraet" +
				" , stunden, ContainerID" +
				" FROM " + deviceTable + " WHERE ID_Erfassung=?";
		
		if (! (record.allContainers)) {
			query += " AND ContainerID=0";
			
		}
		
		Cursor qDevice;
		
		try {
			qDevice = database.rawQuery( query,
					new String[] {String.valueOf(record.getPlanningId()) });
		
			if (qDevice != null) {
				
				while (qDevice.moveToNext()) {
					
					// Built from ID_Geraet and ContainerID; pendingRecordId holds the row ID and
					// keys the container and data lookups below, so it must be set first.
					DeviceTimesheet deviceRecord = new DeviceTimesheet(
							 qDevice.getInt(3), qDevice.getInt(5));
					deviceRecord.pendingRecordId = qDevice.getInt(0);
					deviceRecord.recordId = qDevice.getInt(1);
					deviceRecord.lastChanged= 
						AppUtils.parseDate(qDevice.getString(2));
					
					deviceRecord.totalHours = qDevice.getDouble(4);
					deviceRecord.slot = qDevice.getInt(5);
					
					// Same rule as for drivers: container lists are read only for worker id 1
					// without allContainers, while device data is read for every device row.
					if ((record.getWorkerId() == 1)
							&& (! record.allContainers) ) {
					
						readDeviceContainers(deviceRecord);
						}

					readDeviceData(deviceRecord);
					

					// The timesheet is added only after its nested reads finish.
					record.getDevices().add(deviceRecord);
					
				}
				
				qDevice.close();
			}
        } catch (Exception e) {
			Log.e("bau-mobil", logTag
					+ "ReadGeraeteErfassung:" 
					+   e.getLocalizedMessage());
			throw new SQLioException
						("ReadGeraeteErfassung:" 
							+  e.getLocalizedMessage());
        } finally {
		}


	}
	
	/**
	 * Read worker records for the corresponding time recording.
	 * 
	 * @param record
	 * 
	 */
	
	private void readWorkerRecords(HourRecording record)
	{
		
			
		Cursor qWorker;
		
		try {
			qWorker = database.rawQuery("SELECT ID, ID_Erfassung, "
					+ "RecordDate ,ID_Mitarbeiter,"
					+ " stunden " +
						"FROM " + workerTable 
						+ " WHERE ID_Erfassung=?",
				new String[] {String.valueOf(record.getPlanningId()) });
		
			if (qWorker != null) {
				int personalNr; 
				while (qWorker.moveToNext()) {
					personalNr = qWorker.getInt(3);
					// Each row becomes an EmployeeEntry for personnel number ID_Mitarbeiter; rowId
					// must be set before readWorkerData, which selects time blocks by it.
					EmployeeEntry workerRecord = 
							new EmployeeEntry(personalNr, record);
					workerRecord.rowId = qWorker.getInt(0);
					workerRecord.sequence = qWorker.getInt(1);
					workerRecord.lastChange= 
						AppUtils.parseDate(qWorker.getString(2));
					workerRecord.totalHours = qWorker.getDouble(4);
					
					readWorkerData(workerRecord);
					

					record.getEntries().add(workerRecord);
					
				}
				

				qWorker.close();
			}
        } catch (Exception e) {
			Log.e("bau-mobil", logTag
					+ "ReadMitarbeiterErfassung:" + workerTable + " "
					+   e.getLocalizedMessage());
			throw new SQLioException
					("ReadMitarbeiterErfassung:" + workerTable + " "
							+  e.getLocalizedMessage());
		} finally {
		}
	}
	
	
	

	/**
	 * read the time recording record
	 */
	public boolean load() {

		try {
			SqliteBackupHelper sqliteBackupHelper = AppState.getDatabase()
					.getDatabase();

			database = sqliteBackupHelper
					.getReadableDatabase();

			// Order matters: readMainRecord sets the planning id and worker id that the worker,
			// driver and device readers depend on. Each hook runs after the data read before it,
			// so an override of readSummary, for example, already sees workers, drivers, breaks
			// and devices.
			readMainRecord(record, recordId);

			readWorkerRecords(record);

			readDriverRecords(record);
			
			readBreaks(record);

			readDeviceRecords(record);
			

			readOrders(record);

			readDeviceInfo(record);
			readDeviceTypes(record);

			readSummary(record);
			
			readAdditionalInfo(record);
			
			readExtras(record);
			
			readPhotos(record);

		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "ReadErfassung:" 
					+ e.getLocalizedMessage());
			throw new SQLioException(e.getLocalizedMessage());
		} finally {
			try {
				// The handle is closed whether reading succeeded or threw; a failure while closing
				// is only logged, so it does not replace the read exception.
				database.close();
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + "DB Close:" + e.getMessage());
			}

		}
		
		return true;
	}
	
	
	protected void readVehicleContainers(Assignment driverData)   {
		
		String query  = "SELECT ID_Kostenstelle_Container" +
				" , ID_Kostenstelle_Ref , Bezeichnung, " +
				" Kostenstellen_Art, " +
				" Mode, "
				+ " Mobilerfassbar" +
				" FROM " + vehicleContainerTable + 
				" WHERE ID_Erfassung_Fahrzeug=? AND ID_Kostenstelle_Container=?";
		
		ProjectRef container;
		// The project list is replaced on each call, so it holds only this assignment's
		// containers.
		driverData.projects = new ValueList<ProjectRef>(driverData);
		
		try {
			
			Cursor qContainer = database.rawQuery(query,
              		 new String[] {String.valueOf(driverData.id),
									String.valueOf(driverData.orderId)
              		 					});
			if (qContainer != null) {
				if (qContainer.getCount () > 0) {
				     while (qContainer.moveToNext()) {
				    	 
				    	 // The sixth column becomes a flag that is true when positive, and every
				    	 // ProjectRef here receives true as its last argument.
				    	 container = new ProjectRef
							(qContainer.getInt(0), 
							qContainer.getInt(1), 
							qContainer.getString(2), 
							qContainer.getString(3),	
							qContainer.getInt(4), 
							(qContainer.getInt(5)>0),
							true
							 );
						driverData.projects.add(container);
				     }
				     qContainer.close();
				}
				
			}
			
			// An assignment is active only when at least one container row was found; if the query
			// throws, the error is only logged, active is not updated and load() goes on.
			driverData.active = (driverData.projects.size() > 0);
			
		} catch (Exception e) {
			Log.e("bau-mobil", logTag
					+ "ReadContainerGeraete:" 
					+   e.getLocalizedMessage());

	    }
	}
	
	
	
	protected void readDeviceContainers(DeviceTimesheet deviceRecord)   {
		
		String query  = "SELECT ID_Kostenstelle_Container" +
				" , ID_Kostenstelle_Ref , Bezeichnung, " +
				" Kostenstellen_Art, " +
				" Mode, "
				+ " Mobilerfassbar" +
				" FROM " + deviceContainerTable + 
				" WHERE ID_Erfassung_Geraet=? AND ID_Kostenstelle_Container=?";
		
		ProjectRef container;
		// Same pattern as readVehicleContainers, keyed on pendingRecordId and deviceId.
		deviceRecord.schedule = new ValueList<ProjectRef>(deviceRecord);
		
		try {
			
			Cursor qContainer = database.rawQuery(query,
              		 new String[] {
					String.valueOf(deviceRecord.pendingRecordId),
					String.valueOf(deviceRecord.deviceId)
              		 					});
			if (qContainer != null) {
				if (qContainer.getCount () > 0) {
				     while (qContainer.moveToNext()) {
				    	 
				    	 container = new ProjectRef
							(qContainer.getInt(0), 
							qContainer.getInt(1), 
							qContainer.getString(2), 
							qContainer.getString(3),	
							qContainer.getInt(4), 
							(qContainer.getInt(5)>0),
							true
							 );
				    	 // Each container's sortIndex is the device row ID, so all containers of
				    	 // one timesheet share that value.
				    	 container.sortIndex = deviceRecord.pendingRecordId; 
						deviceRecord.schedule.add(container);
				     }
				     qContainer.close();
				}
				
			}
			
			// Set only when no exception occurred; errors here are logged without rethrowing.
			deviceRecord.hasContainers = (deviceRecord.schedule.size() > 0);
			
		} catch (Exception e) {
			Log.e("bau-mobil", logTag
					+ "ReadContainerGeraete:" 
					+   e.getLocalizedMessage());

	    }
	}
	
	/**
	 * Device data for the corresponding device timesheet
	 * 
	 * @param deviceRecord
	 */
	protected void readDeviceData(DeviceTimesheet deviceRecord) {
		
		
		Cursor qDeviceData;
		
		try {
			qDeviceData = database.rawQuery( "SELECT ID " +
										", BlockNummer, ID_Kostenstelle " +
										", Stunden, BeginnStd, BeginnMin, "
								 + "EndeStd, EndeMin "
								 + ",stillstandStd ,stillstandMin"
								 	+",MaStundenMitarbeiterID"
								 	+",zusatzerfassung_anfangsstand"
								 	+",zusatzerfassung_endStand"
								 	+",TagesgeraetStillstand"
								 	+",ID_Auftrag "
								 	+" FROM " + deviceDataTable
				                         + " WHERE ID_Erfassung_Geraet=?",
				new String[] {String.valueOf(deviceRecord.pendingRecordId) });
		
			if (qDeviceData != null) {
				while (qDeviceData.moveToNext()) {
					// This uses the single-argument getCostCenter on ID_Kostenstelle; a null
					// result becomes the -1 placeholder.
					CostCenter costCenter = AppState.getDatabase()
							.getCostCenter(qDeviceData.getInt(2));
					
					if (costCenter == null) {
						costCenter = new CostCenter(-1, "");
					}
					
					
					// Besides the hour and minute column pairs turned into TimeOfDay values, the
					// entry receives the device id of its timesheet, MaStundenMitarbeiterID and
					// ID_Auftrag.
					TimeEntry deviceData
						= new TimeEntry(
							qDeviceData.getInt(1), // Block-Nummer
							new TimeOfDay(qDeviceData.getInt(4),
								qDeviceData.getInt(5)), //Anfang 
							new TimeOfDay(qDeviceData.getInt(6),
								qDeviceData.getInt(7)), //Ende
							
							new TimeOfDay(qDeviceData.getInt(8),
									qDeviceData.getInt(9)), // Stillstand
							
							new ActivityHelper(costCenter),
							deviceRecord.deviceId, qDeviceData.getInt(10),
							qDeviceData.getInt(14)
														
							);
					
					deviceData.extraKey = qDeviceData.getInt(0);
					deviceData.deviceRecordId = deviceRecord.pendingRecordId;
					
					// zusatzerfassung_anfangsstand goes to minHours, zusatzerfassung_endStand to
					// endHour, and a positive TagesgeraetStillstand sets manual.
					deviceData.minHours = qDeviceData.getDouble(11);
					
					deviceData.endHour = qDeviceData.getDouble(12);
					
					deviceData.hours = qDeviceData.getDouble(3);					
							
				
					deviceData.manual = qDeviceData.getInt(13) > 0;
					
					
					deviceRecord.entries.add(deviceData);
					
				}
				qDeviceData.close();
			}
        } catch (Exception e) {
			Log.e("bau-mobil", logTag
					+ "ReadGeraeteData:" 
					+   e.getLocalizedMessage());
			// Rethrown, so readDeviceRecords wraps it again and a failing data row aborts the
			// whole load.
			throw new SQLioException
					("ReadGeraeteData:" 
							+  e.getLocalizedMessage());
        } finally {
		}

	}
	
	/**
	 * read main record of the time recording 
	 * for the corresponding time recording.
	 * 
	 * The time recording is specified by the given id
	 * 
	 * @param record
	 * @param aId
	 */
	protected void readMainRecord(HourRecording record, int aId)
	{ 
		Cursor main;
		
		// Zero or negative ids skip the query, leaving the planning id and worker id unchanged,
		// and the child readers then use those values.
		if (aId > 0) {
		try { 
			String query = ("SELECT ID, ErfasserId,"
					+ "\tVoreinstellungStundenArt, VoreinstellungKostenstelle,"
					+" VoreinstellungDatum, Status,"
					+" Voreinstellung_ID_SW_Grund, Bemerkung,Auftragbezogen,GuidID"
					+"  FROM " + mainTable + " WHERE ID=? ");
		
			main = database.rawQuery(query,
			new String[] {String.valueOf(aId) });
		
			if (main != null) {
				if (main.moveToNext()) {
			        	
			        record.setRecordDate(
					AppUtils.parseDate(main.getString(4)));
			        	
					// cost center only if the work type is not "N"
					WorkType workType = 
							AppState.getDatabase().getWorkType(main.getString(2));
					record.setProject(workType);
					if (! workType.label.equalsIgnoreCase(
							"N")) {

						int costId = main.getInt(3);
						record.setSelectionJ( AppState.getDatabase().getCostCenter(costId,"???"));
					}

					record.setWorkArea( AppState.getDatabase().getCodeEntry(main.getInt(6)));

					// ID becomes the planning id that keys every child query; ErfasserId goes to
					// setEmployeeCount and Status to setWorkerId, where 1 enables the container
					// reads.
					record.setPlanningId(main.getInt(0));
					record.setEmployeeCount(main.getInt(1));

					
					record.setWorkerId(main.getInt(5));

					record.setDescription(main.getString(7));

					record.setAutoValidate(main.getInt(8) > 0);
					// GuidID is stored as a blob and converted into the record UUID.
					record.setRecordUuid(GuidConverter.fromBytes(main.getBlob(9)));
					
					main.close();
								
				}
			
			}
	
		} catch (Exception e) {
		
			Log.e("bau-mobil", logTag + "Fehler ReadMainErfassung:" 
					+  e.getLocalizedMessage());
			throw new SQLioException("Fehler ReadMainErfassung:" 
		     +  e.getLocalizedMessage());
		} finally {

		}
	}	
	}
	
	protected void readWorkerData(EmployeeEntry workerRecord)
	{
		
		Cursor qWorkerData;

		
		try {
			

			qWorkerData = database.rawQuery( "SELECT ID" +
				                         ", BlockNummer, ID_Kostenstelle" +
				                         ", ID_StundenArt, BeginnStd, BeginnMin, "
									 + "EndeStd, EndeMin "   
									 + ",Pause "               	
									 + ",Stunden "               
									 + ",ID_SWGrund "
									 + ",ID_Auftrag "               
									 + " FROM " + workerDataTable 
									 + " WHERE ID_Stundenerfassung_Mitarbeiter=?",
				new String[] {String.valueOf(workerRecord.rowId) });
		
			if (qWorkerData != null) {
				CostCenter costCenter = null;
				WorkType workType = null;
				
				while (qWorkerData.moveToNext()) {
					
					
					String curType = qWorkerData.getString(3);
					int curKstId = qWorkerData.getInt(2);
					
					// Work type and cost center are cached across rows. A new lookup happens only
					// when the type key differs, ignoring case, or the cost center id differs from
					// the previous row's. For example, three rows with the same key and cost
					// center 7 cause one lookup of each.
					if ((workType == null) 
							|| (! workType.key.equalsIgnoreCase(curType))) {
						workType = AppState.getDatabase().getWorkType(curType);
					}
					

					if (				    
					    (costCenter == null) || (costCenter.getId() != curKstId) ) {

						// Labels "B" and "N" look up a cost center, and "G" tries a device first,
						// falling back to a vehicle when none is found or the device is inactive.
						// Any other label does no lookup and keeps the previous object.
						if (workType.label.equals("B") || workType.label.equals("N")) {
					 	   	 costCenter = AppState.getDatabase().getCostCenter(
					 	   			 qWorkerData.getInt(2));
					 		} else if ( workType.label.equals("G") ) {
					 			costCenter = AppState.getDatabase().getDevice
					 					(qWorkerData.getInt(2));
					 			if ((costCenter == null) || 
					 					(! costCenter.active)) {
									costCenter = AppState.getDatabase().getVehicle
											(qWorkerData.getInt(2));

					 			 }

					 		}
					}
					// A failed lookup becomes a placeholder with id -1, so the next row looks up
					// again unless its id is also -1.
					if (costCenter == null) {
						costCenter = new CostCenter(-1, "");
					}
					
					// Arguments come from the row by position, plus the worker's employeeId; the
					// row ID then becomes groupId and the parent's rowId is copied.
					PlanningEntry workData = new PlanningEntry(
				    		qWorkerData.getInt(1), //Block-Nummer
							new TimeOfDay(qWorkerData.getInt(4), 
								qWorkerData.getInt(5)), //Anfang 
							new TimeOfDay(qWorkerData.getInt(6), 
								qWorkerData.getInt(7)), //Ende
				    		qWorkerData.getString(3), //Arbeit
							qWorkerData.getInt(10), //SWGrundId
				    		costCenter, 
				    		qWorkerData.getDouble(8),  //Pause
				    		workerRecord.employeeId,
							qWorkerData.getInt(11)
				    		
				    		);	
					workData.groupId = qWorkerData.getInt(0);
					workData.rowId = workerRecord.rowId;
					
					// The entry is added and given its owner before onWorkerDataRead, so an
					// override sees it already linked to its worker.
					workerRecord.workItems.add(workData);
					workData.setOwner(workerRecord);
					onWorkerDataRead(workData);
					
				}
				
				qWorkerData.close();
			}
	     } catch (Exception e) {
			Log.e("bau-mobil", logTag
					+ "ReadMitarbeiterData:" + workerDataTable + " "
					+   e.getLocalizedMessage());
			
			throw new SQLioException 
					("ReadMitarbeiterData:" + workerDataTable + " " 
								+  e.getLocalizedMessage());
		} finally {
		}
	
	}
	
	/**
	 * Hook for subclasses; does nothing here.
	 * 
	 * @param record
	 */
	protected void readBreaks(HourRecording record)
	{
		
	}
	
	/**
	 * Hook for subclasses; does nothing here.
	 * 
	 * @param record
	 */
	protected void readDeviceInfo(HourRecording record)
	{

}
	
	
	
	/**
	 * Empty here; load() calls it right after readDeviceInfo.
	 */
	protected void readDeviceTypes(HourRecording record)
	{

		
	}
	
	
	
	
	
	/**
	 * Empty here; load() calls it after readSummary.
	 */
	protected void readAdditionalInfo(HourRecording record) {
		
	}
	
	
	

	
	
	   /**
	    * Empty here; readWorkerData calls it once per time block, after the block is added and
	    * linked to its worker.
	    */
	   protected void onWorkerDataRead(PlanningEntry workData) {
		   
	   }
	   
	   /**
	    * Empty here; load() calls it after the order and device hooks.
	    */
	   protected void readSummary(HourRecording record)
	   {
		   
	   }
	   
	   
       /**
        * Empty here; load() calls it last.
        */
       protected void readPhotos(HourRecording record) {
		
		}
       /**
        * Hook for subclasses; does nothing here.
        * @param record
        */
       protected void readExtras(HourRecording record) {
		
		}
       /**
        * Hook for subclasses; does nothing here.
        * @param record
        */
       protected void readOrders(HourRecording record) {
		
		}

	
	
	
}
