/*
 * Declares the names, column projections and SQL for a six-table SQLite schema at version 10, and
 * builds that schema through SQLiteOpenHelper. onCreate reads the version stored in the database
 * and runs each create or alter step only when that version is below the step's threshold. That
 * lets the same method build a new database and bring an older one forward. onUpgrade drops the
 * tables whose threshold the stored version falls under, then calls onCreate, which recreates them
 * and applies the later column additions to the tables it kept. Two zone steps also reset the
 * zones etag in the driver preference singleton, through the context kept at construction.
 */
package com.belroNex.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belroNex.Driver.belroNexDriverPreference;

/**
 * Opens the "belroNex" SQLite database. Schema changes are applied step by step, each step guarded
 * by a threshold on the stored schema version.
 */
public class belroNexOpenHelper extends SQLiteOpenHelper  
{
	private static final String DATABASE_NAME = "belroNex";

	/**
	 * The framework calls onCreate for a new file and onUpgrade when the stored version is lower
	 * than this one; the highest guard in onCreate is `< 10`, so a database stored at 10 skips
	 * every step.
	 */
	private static final int DATABASE_VERSION = 10;


	public static final String MESSAGE_TABLE_NAME = "messages";
	public static final String MESSAGE_TABLE_ID = "id";
	public static final String MESSAGE_TABLE_CREATED = "created";
	public static final String MESSAGE_TABLE_READED = "readed";
	public static final String MESSAGE_TABLE_RESPONSE = "response";
	public static final String MESSAGE_TABLE_TYPE = "type";
	public static final String MESSAGE_TABLE_READ = "read";
	public static final String MESSAGE_TABLE_MESSAGE = "message";

	
	public static final String ZONE_TABLE_NAME = "zones";
	public static final String ZONE_TABLE_ID = "id";
	public static final String ZONE_TABLE_TITLE = "title";
	public static final String ZONE_TABLE_AUTOPOBFROM = "auto_from";
	public static final String ZONE_TABLE_AUTOPOBTO = "auto_to";
	public static final String ZONE_TABLE_AUTOPOBSPEED = "auto_speed";


	public static final String ZONE_POINT_TABLE_NAME = "zone_points";
	public static final String ZONE_POINT_TABLE_ID = "id";
	public static final String ZONE_POINT_TABLE_ZONE_ID = "zone_id";
	public static final String ZONE_POINT_TABLE_LAT = "lat";
	public static final String ZONE_POINT_TABLE_LNG = "lng";

	 
	public static final String ROUTES_TABLE_NAME = "routes";
	public static final String ROUTES_TABLE_ID = "id";
	public static final String ROUTES_TABLE_BOOKINGID = "booking_id";
	public static final String ROUTES_TABLE_LAT = "lat";
	public static final String ROUTES_TABLE_LNG = "lng";
	public static final String ROUTES_TABLE_SPEED = "speed";
	public static final String ROUTES_TABLE_ACCURACY = "accuracy";
	public static final String ROUTESE_TABLE_TIME = "time";
	public static final String ROUTES_TABLE_START = "start";


	public static final String HTTP_TABLE_NAME = "http";
	public static final String HTTP_TABLE_ID = "id";
	public static final String HTTP_TABLE_TYPE = "type";
	public static final String HTTP_TABLE_STATUS = "status";
	public static final String HTTP_TABLE_RETRIES = "retries";
	public static final String HTTP_TABLE_RETRYTIME = "retry_time";
	public static final String HTTP_TABLE_REQUEST = "request";
	public static final String HTTP_TABLE_TIMESTAMP = "timestamp";
 
	/**
	 * Codes kept in the http table's integer status column.
	 */
	public static final int HTTP_TABLE_STATUS_NEW = 0;
	public static final int HTTP_TABLE_STATUS_SENT = 1;
	public static final int HTTP_TABLE_STATUS_SENDING = 2;
	public static final int HTTP_TABLE_STATUS_ERROR = 3;

	
	public static final String BOOKING_TABLE_NAME = "bookings";
	public static final String BOOKING_TABLE_ID = "id";
	public static final String BOOKING_TABLE_STATUS = "status";
	public static final String BOOKING_TABLE_PAYMENT_ID = "payment_id";
	public static final String BOOKING_TABLE_EXTERNAL_ID = "external_id";
	
	
	private final Context mContext;
	
	/**
	 * Each array names every column of its table, in declaration order, once all steps in onCreate
	 * have run; the zone and booking arrays include columns that only the ALTER steps add.
	 */
	public static final String[] ZONE_TABLE_ALL = { ZONE_TABLE_ID, ZONE_TABLE_TITLE, ZONE_TABLE_AUTOPOBFROM, ZONE_TABLE_AUTOPOBTO, ZONE_TABLE_AUTOPOBSPEED };
	public static final String[] ZONE_POINT_TABLE_ALL = { ZONE_POINT_TABLE_ZONE_ID, ZONE_POINT_TABLE_LAT, ZONE_POINT_TABLE_LNG };
	public static final String[] ROUTESE_TABLE_ALL = { ROUTES_TABLE_ID, ROUTES_TABLE_BOOKINGID, ROUTES_TABLE_LAT, ROUTES_TABLE_LNG, ROUTES_TABLE_SPEED, ROUTES_TABLE_ACCURACY, ROUTESE_TABLE_TIME, ROUTES_TABLE_START };
	public static final String[] HTTP_TABLE_ALL = { HTTP_TABLE_ID, HTTP_TABLE_TYPE, HTTP_TABLE_STATUS, HTTP_TABLE_RETRIES, HTTP_TABLE_RETRYTIME, HTTP_TABLE_REQUEST, HTTP_TABLE_TIMESTAMP  };
	public static final String[] BOOKING_TABLE_ALL = { BOOKING_TABLE_ID, BOOKING_TABLE_STATUS, BOOKING_TABLE_PAYMENT_ID, BOOKING_TABLE_EXTERNAL_ID  };
	public static final String[] MESSAGE_TABLE_ALL = { MESSAGE_TABLE_ID, MESSAGE_TABLE_CREATED, MESSAGE_TABLE_READED, MESSAGE_TABLE_RESPONSE, MESSAGE_TABLE_TYPE, MESSAGE_TABLE_READ, MESSAGE_TABLE_MESSAGE};
	
	/**
	 * Zones start with id and title only; the three auto columns come from the `< 7` and `< 8`
	 * steps, so fresh and upgraded databases end with the same layout.
	 */
	private static final String ZONE_TABLE_CREATE =
			String.format( "CREATE TABLE %s( id INTEGER PRIMARY KEY, title TEXT NOT NULL);", 
					ZONE_TABLE_NAME );
	/**
	 * Point rows have no key of their own and refer to a zone only through zone_id, with no
	 * foreign-key constraint, so removing a zone does not remove its points here.
	 */
	private static final String ZONE_POINT_TABLE_CREATE =
			String.format( "CREATE TABLE %s( zone_id INTEGER NOT NULL, lat DOUBLE NOT NULL, lng DOUBLE NOT NULL);", 
					ZONE_POINT_TABLE_NAME );
	
	private static final String ROUTESE_TABLE_CREATE =
			String.format( "CREATE TABLE %s( id INTEGER PRIMARY KEY, booking_id INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, speed REAL NOT NULL, accuracy REAL NOT NULL, time timestamp NOT NULL, start INTEGER NOT NULL);", 
					ROUTES_TABLE_NAME );
				
	private static final String HTTP_TABLE_CREATE =
			String.format( "CREATE TABLE %s( id INTEGER PRIMARY KEY, type INTEGER NOT NULL, status INTEGER NOT NULL, retries INTEGER NOT NULL, retry_time timestamp, request TEXT NOT NULL, timestamp timestamp NOT NULL);", 
					HTTP_TABLE_NAME );
	
	private static final String BOOKING_TABLE_CREATE =
			String.format( "CREATE TABLE %s( id INTEGER PRIMARY KEY, status TEXT NOT NULL);", 
					BOOKING_TABLE_NAME );
	
	/**
	 * SQLite rejects adding a NOT NULL column without a non-null default, so existing booking rows
	 * receive 0.
	 */
	private static final String BOOKING_TABLE_UPDATE_PAYMENT_ID =
			String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL default 0", 
					BOOKING_TABLE_NAME, BOOKING_TABLE_PAYMENT_ID);
	
	/**
	 * Nullable, so rows that predate this column read external_id as NULL.
	 */
	private static final String BOOKING_TABLE_UPDATE_EXTERNAL_ID =
			String.format( "ALTER TABLE %s ADD COLUMN %s TEXT", 
					BOOKING_TABLE_NAME, BOOKING_TABLE_EXTERNAL_ID);
	
	private static final String ZONE_TABLE_UPDATE_ADD_AUTOPOB_FROM =
			String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL default 0", 
					ZONE_TABLE_NAME, ZONE_TABLE_AUTOPOBFROM);
	private static final String ZONE_TABLE_UPDATE_ADD_AUTOPOB_TO =
			String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL default 0", 
					ZONE_TABLE_NAME, ZONE_TABLE_AUTOPOBTO);
	private static final String ZONE_TABLE_UPDATE_ADD_AUTOPOB_SPEED =
			String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL default 0", 
					ZONE_TABLE_NAME, ZONE_TABLE_AUTOPOBSPEED);
	
	private static final String MESSAGE_TABLE_CREATE = 
			String.format( "CREATE TABLE %s( id INTEGER PRIMARY KEY, created timestamp NOT NULL, readed INTEGER NOT NULL, response INTEGER NOT NULL, type TEXT NOT NULL, read timestamp, message TEXT NOT NULL);", 
					MESSAGE_TABLE_NAME );
	
	/**
	 * The context is kept so onCreate can reach the driver preferences.
	 */
	public belroNexOpenHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The framework writes the new version only after onCreate returns, so a new database
		// reads 0 here and runs every step; when called from onUpgrade this is still the old
		// version.
		int version = db.getVersion();
		
		if( version < 3 )
			db.execSQL( ZONE_TABLE_CREATE );
		if( version < 3 )
			db.execSQL( ZONE_POINT_TABLE_CREATE );
		if( version < 3 )
			db.execSQL( ROUTESE_TABLE_CREATE );
		
		if( version < 5 )
			db.execSQL( HTTP_TABLE_CREATE );
		
		if( version < 6 )
			db.execSQL( BOOKING_TABLE_CREATE );
		
		// The stored zones etag is zeroed before the zones table gains its auto columns; a
		// database below 7 passes through this step and the next, so the etag is reset in both.
		if( version < 7 )
		{
			belroNexDriverPreference.getInstance( mContext ).setZonesEtag( 0 );
			db.execSQL( ZONE_TABLE_UPDATE_ADD_AUTOPOB_FROM );
			db.execSQL( ZONE_TABLE_UPDATE_ADD_AUTOPOB_TO );
		}
		
		if( version < 8 )
		{
			belroNexDriverPreference.getInstance( mContext ).setZonesEtag( 0 );
			db.execSQL( ZONE_TABLE_UPDATE_ADD_AUTOPOB_SPEED );
		}
		
		if( version < 9 )
			db.execSQL( MESSAGE_TABLE_CREATE );
		// Example: a database stored at 8 skips the earlier steps, creates messages, then adds
		// payment_id and external_id to bookings.
		if( version < 10 )
		{
			db.execSQL( BOOKING_TABLE_UPDATE_PAYMENT_ID );
			db.execSQL( BOOKING_TABLE_UPDATE_EXTERNAL_ID );
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.w(belroNexOpenHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Example: a stored version of 4 drops http and bookings but keeps zones, zone_points and
		// routes; onCreate then recreates http and bookings, adds the three auto columns to zones,
		// creates messages and extends bookings. The messages table is never dropped here, so it
		// survives any upgrade.
		int version = db.getVersion();
		
		if( version < 3 )
			db.execSQL( "DROP TABLE IF EXISTS " + ZONE_TABLE_NAME );
		if( version < 3 )
			db.execSQL( "DROP TABLE IF EXISTS " + ZONE_POINT_TABLE_NAME );
		if( version < 3 )
			db.execSQL( "DROP TABLE IF EXISTS " + ROUTES_TABLE_NAME );
		if( version < 5 )
			db.execSQL( "DROP TABLE IF EXISTS " + HTTP_TABLE_NAME );
		if( version < 6 )
			db.execSQL( "DROP TABLE IF EXISTS " + BOOKING_TABLE_NAME );
	        
        // The drops must come first: onCreate uses CREATE TABLE without IF NOT EXISTS, so a table
        // still present at a version below its threshold would make its create statement fail.
        onCreate(db);
	}
}
