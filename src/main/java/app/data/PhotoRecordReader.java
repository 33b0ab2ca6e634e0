/*
 * Loads one photo documentation and its photos from the local SQLite database into a
 * caller-supplied PhotoDocumentation. load() takes a readable handle from the app-wide helper,
 * reopening it if it reports closed. It then calls readDocumentMain to copy the main row, and
 * afterwards readPhotos, which selects photos by the pageIndex that the first step stored. Both
 * readers use the database field, which only load() assigns. Any failure is logged and rethrown as
 * an SQLioException.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ValueList;
import app.model2.PhotoDocumentation;
import app.model2.PhotoRecord;
import state.AppState;

/**
 *  A class for reading a photo record from its SQL database 
 *  representation.
 *
 */

public class PhotoRecordReader  {

		/**
		 * Prefix for log lines: the simple class name plus a comma, e.g. "PhotoRecordReader,".
		 */
		protected static String logTag = PhotoRecordReader.
			 class.getSimpleName() + ",";
		
		protected String mainTable = "Fotodokumentation";
		protected String photosTable = "Fotos";
		
		/**
		 * Target object; both read steps write their results into it instead of returning them.
		 */
		protected PhotoDocumentation documentation;
		
		/**
		 * Key of the main row; zero or below makes readDocumentMain skip the query.
		 */
		protected int recordId = 0;
		
		SQLiteDatabase database = null;
		
		int unusedCount = 0;
		
		
		
		
		public PhotoRecordReader( PhotoDocumentation documentation, int recId)

		{
			this.documentation = documentation;
			this.recordId = recId;
		}
		
		

		/**
		 * Read the photo record with the corresponding id
		 * 
		 * @param documentation
		 * @param aId
		 */

		protected void readDocumentMain(	
				PhotoDocumentation documentation, int aId) {
			
			Cursor main;
			// Only positive ids are queried; otherwise the documentation keeps its prior values,
			// including the pageIndex that readPhotos later uses.
			if (aId > 0) {
			try { 
				String query = ("SELECT ID, ErfassungDate, ID_Kostenstelle"
						+ ", ID_Bereich, Status, RecordDate"
						+" , ID_Server, Beschreibung"
						+ ", ID_Erfasser "
						+ " FROM " + mainTable + " WHERE ID=? ");
			
				main = this.database.rawQuery(query, new
	            	          String[] {String.valueOf(aId)});
				if(main != null) {
					// Only the first matching row is copied, and with no row nothing changes.
					// Columns map by position: ID to pageIndex, ID_Kostenstelle to checkedCount,
					// ID_Bereich to errorCount, Status to revision, ID_Server to documentId and
					// ID_Erfasser to resultCode.
					if (main.moveToNext()) {
			        	
					     
						documentation.date = 
								AppUtils.parseDate(main.getString(1));
						documentation.pageIndex = main.getInt(0);
					
						
						
						documentation.checkedCount = main.getInt(2);
						documentation.errorCount = main.getInt(3);
						documentation.revision = main.getInt(4);
						documentation.updated = 
								AppUtils.parseDate(main.getString(5));
						
						documentation.documentId = main.getInt(6);
						documentation.note  = 
								main.getString(7);
						
						
						documentation.resultCode = main.getInt(8);
						
						main.close();
									
					}
				
				}
		
			} catch (Exception e) {
			
				Log.e("bau-mobil", logTag 
				+ "Fehler ReadMainErfassung:" + mainTable
				+ " :" 
				+  e.getLocalizedMessage());
				
				throw new SQLioException("Fehler ReadMainErfassung:" 
			      +  e.getLocalizedMessage());
		
				
			} finally {
			
			}
			}
		}
	

/**
 * Read photos for the corresponding photo record
 */

private void readPhotos(PhotoDocumentation documentation) {
		
			
		Cursor qPhotos;
		
		try {
			
			
			// Each call starts a fresh list, so photos from an earlier load are dropped; the
			// documentation is both the list's owner and a listener on it.
			documentation.items = new ValueList<PhotoRecord>(documentation); 
			documentation.items.addListener(documentation);
			

			qPhotos = this.database.rawQuery( "SELECT " 
									+ " ID, ID_Fotodokumentation"
									+ ",FilePath , FileSize, Status"
									+ ", FilteType, Orientation "
									+ ", Latitude"
									+ ", Longitude "
									+ ", DateTaken, RecordDate "
									+ ", FotoWidth, FotoHight"
									+ ", TumbnailWidth, TumbnalHight"
									+  ",  ID_Server "  
									+  ",   Tumbnail"
			                         + " FROM " + photosTable
			                         + " WHERE ID_Fotodokumentation=?",
									 new String[] 
							{String.valueOf(documentation.pageIndex) });
		
			if (qPhotos != null) {

				while (qPhotos.moveToNext()) {

					// The constructor gets the row ID, the documentation's pageIndex, path, size,
					// status, type and orientation, latitude and longitude as floats, and both
					// dates as raw strings.
					PhotoRecord photo = 
							new PhotoRecord(qPhotos.getInt(0), 
							documentation.pageIndex,
							qPhotos.getString(2), qPhotos.getInt(3), 
							qPhotos.getInt(4), qPhotos.getInt(5),
							qPhotos.getInt(6), qPhotos.getFloat(7), 
				    		qPhotos.getFloat(8), 
				    		qPhotos.getString(9), qPhotos.getString(10)
				    		);
					// The remaining columns map by position: FotoWidth to pageNumber, FotoHight to
					// orderIndex, the thumbnail sizes to width and height, ID_Server to quality
					// and the Tumbnail blob to imageData.
					photo.pageNumber = qPhotos.getInt(11);
					photo.orderIndex = qPhotos.getInt(12);
		    		photo.width = qPhotos.getInt(13);
		    		photo.height = qPhotos.getInt(14);
		    		photo.quality = qPhotos.getInt(15);
		    		
		    		photo.imageData  = qPhotos.getBlob(16);
		    		
					documentation.items.add(photo);
					
				}
				qPhotos.close();
			}
        } catch (Exception e) {
			Log.e("bau-mobil", logTag + "ReadFotos:" + photosTable +
					" " +
					e.getLocalizedMessage());
			
			throw new SQLioException("ReadFotos:" + photosTable + " " +
					e.getLocalizedMessage());
        } finally {
		}

	}


/**
 * load the photo record
 */

public boolean load() {
	
	try {
		SqliteBackupHelper sqliteBackupHelper = AppState.getDatabase()
				.getDatabase();

		this.database = sqliteBackupHelper
				.getReadableDatabase();
		// If the handle reports closed, the helper is opened again and a new readable handle is
		// fetched; the error log only records that this happened.
		if (!database.isOpen()) { 
	    	   sqliteBackupHelper.openDatabase();
	    	   database = sqliteBackupHelper
						.getReadableDatabase();
	    	   Log.e("bau-mobil", logTag +  "ReadAlldata: Database Closed");
	       }

		// Order matters, because readPhotos matches ID_Fotodokumentation against the pageIndex
		// written here.
		readDocumentMain(documentation, recordId);
		
		readPhotos(documentation);
       
	} catch (Exception e) {
		
		Log.e("bau-mobil", logTag + "Read FotoErfassung:" 
		+ e.getLocalizedMessage());
		throw new SQLioException(e.getLocalizedMessage());
	} finally {
    	   this.database.isOpen();
	}

	// Returns true on every path that does not throw; failures surface only as SQLioException.
	return true;
}

	
	  
	   
}
