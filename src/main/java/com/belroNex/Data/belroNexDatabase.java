/*
 * Keeps one shared handle on a SQLite store opened through belroNexOpenHelper, and maps app
 * objects to and from its tables: zones with their boundary points, per-booking GPS routes, a
 * queue of outgoing HTTP requests, bookings and messages. Callers get the shared object with
 * getInstance and must call open with a Context before the other methods do anything. While the
 * helper is null, reads return null, zero or false and writes return without touching the store.
 * Queued requests move from new to sending and then to sent or error. getNextHttp picks the oldest
 * eligible row, and cleanHTTP prunes old sent rows. Failures are printed rather than thrown, and
 * many are also passed to the ACRA error reporter.
 */
package com.belroNex.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.GPSPoint;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.Entities.Zone;
import com.belroNex.Net.Request;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.acra.ACRA;

public class belroNexDatabase {
    private static belroNexDatabase mInstance = null;
    /**
     * Null until open and again after close; every public method tests it first and falls back to
     * its empty result.
     */
    private belroNexOpenHelper mDatabaseHelper;
    
    /**
     * Creates the shared object on first use but does not open the store; open must still be
     * called.
     */
    public static belroNexDatabase getInstance() {
        if (mInstance == null) {
            mInstance = new belroNexDatabase();
        }
        return mInstance;
    }
    
    /**
     * Reuses an existing helper, so repeated calls do not create a second one. Asking for a
     * writable database here makes the store open now rather than at the first query.
     */
    public void open(Context context) {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new belroNexOpenHelper(context);
        }
        mDatabaseHelper.getWritableDatabase();
    }
    
    /**
     * Dropping the helper makes later calls return their empty results until open is called again.
     */
    public void close() {
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
        mDatabaseHelper = null;
    }
    
    /**
     * Closes the store and forgets the shared object, so the next getInstance builds a fresh one
     * that needs open again.
     */
    public static void clear() {
        if (mInstance != null) {
            mInstance.close();
        }
        mInstance = null;
    }

    // Zones
    public Zone[] getZones() {
        // Builds the result in two passes. The first reads every zone row, and the second attaches
        // each boundary point to its zone by id.
        if (mDatabaseHelper == null) {
            return null;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        // Keyed by zone id so the point pass can find its zone. The returned array follows the
        // table's iteration order, not row order.
        Hashtable<Integer, Zone> zones = new Hashtable<Integer, Zone>();
        try {
            Cursor c = null;
            Zone entry = null;
            try {
                c = db.query("zones", belroNexOpenHelper.ZONE_TABLE_ALL,
                    null, null, null, null, null);
                c.moveToFirst();
                while(!c.isAfterLast()) {
                    entry = new Zone();
                    // Column indexes follow the order of ZONE_TABLE_ALL: 0 id, 1 title, 2 to 4 the
                    // auto distance-from, distance-to and speed values.
                    entry.setID(c.getInt(0)); 
                    entry.setTitle(c.getString(1));
                    entry.setAutoPOBDistanceFrom(c.getInt(2)); 
                    entry.setAutoPOBDistanceTo(c.getInt(3)); 
                    entry.setAutoPOBSpeed(c.getInt(4)); 
                    zones.put(entry.getID(), entry);
                    c.moveToNext();
                }
                c.close();
                // Point rows carry the zone id in column 0, then latitude and longitude.
                c = db.query("zone_points", belroNexOpenHelper.ZONE_POINT_TABLE_ALL,
                        null, null, null, null, null);
                c.moveToFirst();
                while(!c.isAfterLast()) {
                	entry = zones.get(c.getInt(0));
                	entry.addBound(c.getDouble(1), c.getDouble(2));
                    c.moveToNext();
                }
            } catch (Exception e) {
                // Only printed, so the zones read before the failure are still returned.
                e.printStackTrace();
            } finally {
    			if (c != null && !c.isClosed()) {
    				c.close();
    			}
            }
           
        } finally {
        }

        // An empty table gives an empty array, unlike getRoute and getMessages, which return null
        // when empty.
        return zones.values().toArray(new Zone[zones.size()]);
    }
    
    public void deleteZones() {
        if (mDatabaseHelper == null) {
            return;
        }
        // Point rows are deleted before zone rows. The two deletes are not wrapped in a
        // transaction.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	try {
        	db.delete("zone_points", null, null);	
        	db.delete("zones", null, null);	
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }

    public void updateZones(Zone[] entries) {
        if (mDatabaseHelper == null) {
            return;
        }
        if (entries == null) {
            return;
        }
        // All entries are written in one transaction. createZone catches its own exceptions, so
        // one bad entry does not stop the commit of the others.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Zone entry : entries) {
                createZone(db, entry);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction is only called while the database is still open, so a store closed
            // meanwhile is not touched.
            if ((db != null) && (db.isOpen())) {
                db.endTransaction();
            }
        }
    }

    private void createZone(SQLiteDatabase db, Zone entry) {
    	try {
            // Every entry first removes any stored zone with the same id, so an update replaces
            // both the row and all of its points.
            db.delete("zone_points", "zone_id=" + Integer.toString(entry.getID()), null);
            db.delete("zones", "id=" + Integer.toString(entry.getID()), null);
            // A zone flagged as deleted stops after the removal, so deletion and update share this
            // path.
            if (entry.getDeleted() == true) {
            	return;
            }
            
            ContentValues values = new ContentValues();
            values.put("id", entry.getID());
            values.put("title", entry.getTitle());
            values.put("auto_from", entry.getAutoPOBDistanceFrom());
            values.put("auto_to", entry.getAutoPOBDistanceTo());
            values.put("auto_speed", entry.getAutoPOBSpeed());
            db.insert("zones", null, values);
            // Each boundary point becomes its own zone_points row. For example, zone 7 with four
            // bounds ends as one zones row and four point rows.
            for (GPSPoint point : entry.getBounds()) {
                values = new ContentValues();
                values.put("zone_id", entry.getID());
                values.put("lat", point.getLatitude());
                values.put("lng", point.getLongitude());
                db.insert("zone_points", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
    	}
    }
    
    // Position
    public Location[] getRoute(int bookingID) {
        if (mDatabaseHelper == null) {
            return null;
        }
        // Reads every stored fix for the booking. Columns follow ROUTESE_TABLE_ALL: 2 lat, 3 lng,
        // 4 speed, 5 accuracy, 6 time in seconds, 7 start flag.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        List<Location> locations = new ArrayList<Location>();
        try {
            Cursor c = null;
            try {
                c = db.query("routes", belroNexOpenHelper.ROUTESE_TABLE_ALL,
                        "booking_id=" + Integer.toString(bookingID), null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
					// The provider name carries the start flag written by createRoute, so callers
					// can tell the first point of a route from later ones.
					Location l = new Location(c.getInt(7) == 1 ? "belroNex persistance start" : "belroNex persistance");
					l.setLatitude(c.getDouble(2));
					l.setLongitude(c.getDouble(3));
					l.setSpeed(c.getFloat(4));
					l.setAccuracy(c.getFloat(5)); 
					// Times are stored in whole seconds, so they are scaled back to milliseconds;
					// a stored 12 becomes 12000.
					l.setTime(c.getLong(6) * 1000);
					locations.add(l);
					
                    c.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
    			if (c != null && !c.isClosed()) {
    				c.close();
    			}
            }
           
        } finally {
        }

        // Returns null instead of an empty array when the booking has no stored points.
        return (locations.size() != 0 ? locations.toArray(new Location[locations.size()]): null);
    }
    
    /**
     * Returns the row id from insert. It returns 0 when the store is not open or an exception is
     * caught.
     */
    public long createRoute(int bookingID, Location location, boolean isStart) {
        if (mDatabaseHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("booking_id", bookingID);
            values.put("lat", location.getLatitude());
            values.put("lng", location.getLongitude());
            values.put("speed", location.getSpeed()); 
            values.put("accuracy", location.getAccuracy()); 
            // Milliseconds are truncated to whole seconds, so 12345 ms is stored as 12 and read
            // back by getRoute as 12000.
            values.put("time", Long.toString(location.getTime() / 1000)); 
            // Stored as 1 or 0 and read back by getRoute as an int in column 7.
            values.put("start", isStart ? "1" : "0");
            id = db.insert("routes", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public void clearRoutes(int bookingID) {
        if (mDatabaseHelper == null) {
            return;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	try {
            db.delete("routes", "booking_id=" + Integer.toString(bookingID), null);	
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }
    
    // Http management
    public void createHttp(boolean priority, Request request) {
        if (mDatabaseHelper == null) {
            return;
        }
        // New rows start with status new and zero retries. The timestamp in seconds orders the
        // queue in getNextHttp and ages rows in cleanHTTP.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	try {
            ContentValues values = new ContentValues();
            // The priority flag is stored as type 1 or 0, and getNextHttp turns it back into a
            // boolean by testing for nonzero.
            values.put("type", priority ? "1" : "0");
            values.put("request", request.toJSON());
            values.put("status", belroNexOpenHelper.HTTP_TABLE_STATUS_NEW);
            values.put("retries", 0);
            values.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
            db.insert("http", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }
    
    public Request getNextHttp() {
        if (mDatabaseHelper == null) {
            return null;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Request entry = null;
        try {
            Cursor c = null;
            try {
            	// Failed requests (status 3) older than 10 s, or new ones (status 0)
            	String query = "(";
            	// An errored row becomes eligible once at least 10 seconds have passed since its
            	// retry_time, which sentHttp stores in epoch seconds. With retry_time 100, the row
            	// is skipped at 109 and picked at 110. Rows that are sending or sent are never
            	// selected.
            	query += "(" + "status=" + Integer.toString(belroNexOpenHelper.HTTP_TABLE_STATUS_ERROR) + " AND strftime('%s','now') - strftime('%s',retry_time,'unixepoch') >= 10" + ")";
            	query += " OR " + "status=" + Integer.toString(belroNexOpenHelper.HTTP_TABLE_STATUS_NEW);
            	query += ")";
            	// Ordering by timestamp with a limit of 1 returns only the oldest eligible row,
            	// whatever its priority.
            	c = db.query("http", new String[] { "id", "type", "retries", "request" },
                        query, null, null, null, "timestamp", "1");
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    // The row id becomes the request's backup id, and sendingHttp and sentHttp use
                    // it to update this same row. The stored retry count travels with the request.
                    entry = new Request(c.getInt(0), c.getInt(1) != 0, c.getInt(2));
                    // Restores the request body from the JSON written by createHttp.
                    entry.fromJSON(c.getString(3)); 
                }
            } catch (Exception e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleException(e);
            } finally {
    			if (c != null && !c.isClosed()) {
    				c.close();
    			}
            }
           
        } finally {
        }

        return entry;
    }

    public void sendingHttp(Request request) {
        if (mDatabaseHelper == null) {
            return;
        }
        // A backup id of zero or below means the request is not tied to a queue row, so there is
        // nothing to update.
        if ((request == null) || (request.getBackupID() <= 0)) {
        	return;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	try {
            ContentValues values = new ContentValues();
            // Marking the row as sending keeps getNextHttp from handing it out again until
            // sentHttp records the outcome.
            values.put("status", belroNexOpenHelper.HTTP_TABLE_STATUS_SENDING);
            String where = "id=" + Integer.toString(request.getBackupID());
            db.update("http", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }
    
    public void sentHttp(Request request, boolean error) {
        if (mDatabaseHelper == null) {
            return;
        }
        if ((request == null) || (request.getBackupID() <= 0)) {
        	return;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	try {
            ContentValues values = new ContentValues();
            if (error == true) {
	            values.put("status", belroNexOpenHelper.HTTP_TABLE_STATUS_ERROR);
	            // The count is one more than the value carried on the request, so a request read
	            // with 2 retries is stored with 3.
	            values.put("retries", request.getBackupRetries() + 1);
	            // Recorded in seconds so the 10-second wait in getNextHttp can compare it with the
	            // current time.
	            values.put("retry_time", Long.toString(System.currentTimeMillis() / 1000));
            } else {
    	        // Success leaves the retry count unchanged; the row stays until cleanHTTP removes
    	        // it.
    	        values.put("status", belroNexOpenHelper.HTTP_TABLE_STATUS_SENT);
            }
            String where = "id=" + Integer.toString(request.getBackupID());
            db.update("http", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }

    public void cleanHTTP() {
        if (mDatabaseHelper == null) {
            return;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	try {
            // Sent requests older than one day
            String where = "status = " + Integer.toString(belroNexOpenHelper.HTTP_TABLE_STATUS_SENT);
            where += " AND strftime('%s','now') - strftime('%s',timestamp,'unixepoch') > 86400";
            // Only sent rows created more than 86400 seconds (one day) ago are removed; new,
            // sending and errored rows stay.
            db.delete("http", where, null);	
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }

    // Booking management
	public void createBooking(Booking booking) {
		if (booking == null) {
			return;
		}
		if (mDatabaseHelper == null) {
			return;
		}
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		try {
			// Delete and insert share a transaction, so a booking is replaced as one step and is
			// not left missing if the insert fails.
			db.beginTransaction();
			db.delete("bookings", "id=" + Integer.toString(booking.getID()), null);	
			ContentValues values = new ContentValues();
			values.put("id", booking.getID());
			values.put("status", booking.getStatus());
			values.put("payment_id", booking.getPaymentId());
			values.put("external_id", booking.getExternalTripId());
			db.insert("bookings", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
		} finally {
			if ((db != null) && (db.isOpen())) {
				db.endTransaction();
			}
		}
	}

	public int getPaymentId(String externalTripId) {
		// A null or empty trip id returns 0 without a query, the same value as when no booking
		// matches.
		if ((externalTripId == null) || (externalTripId.length() == 0)) {
			return 0;
		}
		if (mDatabaseHelper == null) {
			return 0;
		}
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		int id = 0;
		try {
			Cursor c = null;
			try {
				c = db.query("bookings", new String[] { "payment_id" },
						"external_id=?", new String[] { externalTripId }, null, null, null);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					id = c.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

		} finally {
		}

		return id;
	}

    /**
     * Returns null both when no booking has this id and when the store is not open.
     */
    public String getBookingStatus(int bookingID) {
        if (mDatabaseHelper == null) {
            return null;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        String status = null;
        try {
            Cursor c = null;
            try {
            	c = db.query("bookings", new String[] { "status" },
                        "id=" + Integer.toString(bookingID), null, null, null, null);
                c.moveToFirst();
                if (!c.isAfterLast()) {
                	status = c.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
    			if (c != null && !c.isClosed()) {
    				c.close();
    			}
            }
        } finally {
        }

        return status;
    }

    // Messages
    public boolean existsMessage(int id) {
        if (mDatabaseHelper == null) {
            return false;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        try {
            Cursor c = null;
            try {
            	c = db.query("messages", new String[] { "id" },
                        "id=" + Integer.toString(id), null, null, null, null);
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    // Returning here still runs the finally block, so the cursor is closed first.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
    			if (c != null && !c.isClosed()) {
    				c.close();
    			}
            }
        } finally {
        }

        return false;
    }
    
    public void createMessage(Message message) {
        if (message == null) {
        	return;
        }
        // Skips ids already stored, so a message delivered twice is inserted once. When the store
        // is not open, existsMessage returns false and the helper check below ends the call.
        if (existsMessage(message.getID()) == true) {
        	return;
        }
        
        if (mDatabaseHelper == null) {
            return;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	try {
            ContentValues values = new ContentValues();
            values.put("id", message.getID());
            values.put("message", message.getMessage());
            values.put("created", message.getCreated());
            // Booleans are stored as 1 or 0; getMessages turns them back by testing for nonzero.
            values.put("readed", message.getRead() ? 1 : 0);
            values.put("read", message.getDateRead());
            values.put("response", message.getResponse() ? 1 : 0);
            values.put("type", message.getType());
            db.insert("messages", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }
    }

    /**
     * Returns messages whose created value is at least fromDate, so fromDate must use the same
     * units as the stored created value.
     */
    public Message[] getMessages(long fromDate) {
        if (mDatabaseHelper == null) {
            return null;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        List<Message> messages = new ArrayList<Message>();
        try {
            Cursor c = null;
            Message entry = null;
            try {
                c = db.query("messages", belroNexOpenHelper.MESSAGE_TABLE_ALL,
                        "created>=" + Long.toString(fromDate), null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Column indexes must match the order of MESSAGE_TABLE_ALL. Columns 1 and 5
                    // are read as long and narrowed to int, and columns 2 and 3 become booleans.
                    entry = new Message(c.getInt(0), (int) c.getLong(1), c.getInt(2) != 0, c.getInt(3) != 0, c.getString(4), (int) c.getLong(5), c.getString(6));
                    messages.add(entry);
                    c.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
    			if (c != null && !c.isClosed()) {
    				c.close();
    			}
            }
           
        } finally {
        }

        // Returns null instead of an empty array when no message matches.
        return (messages.size() != 0 ? messages.toArray(new Message[messages.size()]): null);
    }

}
