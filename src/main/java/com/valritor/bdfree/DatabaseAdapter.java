/*
 * Stores a game's top scores and saved mid-game states in a local SQLite database. The private
 * SQLiteOpenHelper creates three tables: scores, snapshots and towers. On a version change it
 * drops and recreates them, so upgrades discard all stored data. Callers must call open() before
 * any read or write, because every query goes through the mDb handle it sets, and should call
 * close() afterward. A snapshot is keyed by map and difficulty, and its towers sit in a separate
 * table linked by snapshot_id, so adding, loading and deleting a snapshot each touch both tables.
 */
package com.valritor.bdfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Vector;

public class DatabaseAdapter
{
	private final Context mCtx;
    private static final String DATABASE_NAME = "bd_free_data";
    private static final int DATABASE_VERSION = 2;
    /**
     * Each table gets an autoincrement _id. towers.snapshot_id holds a snapshots._id without a
     * declared foreign key, so the adapter's own methods keep the two tables linked.
     */
    private static final String[] CREATE_STATEMENTS = {
        "create table scores (_id integer primary key autoincrement, mapName text not null, levelName text not null, wavesCompleted integer not null, totalWaves integer not null, livesLeft integer not null, totalLives integer not null, score integer not null);"
        ,"create table snapshots (_id integer primary key autoincrement, map integer not null, difficulty integer not null, waveSet integer not null, money integer not null, lives integer not null);"
        ,"create table towers (_id integer primary key autoincrement, snapshot_id integer not null, type integer not null, x integer not null, y integer not null, level integer not null);"
    };
    /**
     * These run before CREATE_STATEMENTS in onUpgrade. "if exists" lets each drop succeed even
     * when the table was never created.
     */
    private static final String[] UPGRADE_STATEMENTS = {
    	"drop table if exists scores"
    	,"drop table if exists snapshots"
        ,"drop table if exists towers"
    };
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // Raising DATABASE_VERSION above 2 makes existing databases go through onUpgrade on
            // their next open.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	for(int i=0;i<CREATE_STATEMENTS.length;i++)
        	{
        		db.execSQL(CREATE_STATEMENTS[i]);
        	}
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	for(int i=0;i<UPGRADE_STATEMENTS.length;i++)
        	{
        		db.execSQL(UPGRADE_STATEMENTS[i]);
        	}
        	// Recreating after the drops leaves empty tables, so previous scores and snapshots are
        	// gone.
        	onCreate(db);
        }
    }    
    public DatabaseAdapter(Context ctx)
    {
        this.mCtx = ctx;
    }
    
    /**
     * A failure here is printed and swallowed, so the returned adapter can still have a null mDb,
     * and later calls then fail.
     */
    public DatabaseAdapter open() throws SQLException
    {
    	try
    	{
	        mDbHelper = new DatabaseHelper(mCtx);
	        mDb = mDbHelper.getWritableDatabase();
    	}
    	catch(Exception e)
    	{
    		System.out.println("exception in dbAdapter.open(): "+e.getMessage());
    	}
        return this;
    }

    public void close()
    {
        // mDbHelper is only assigned in open(), so this needs open() to have run first.
        mDbHelper.close();
    }
    public ArrayList<GameScore> readScores()
    {
    	ArrayList<GameScore> scores = new ArrayList<GameScore>();
    	try
    	{
    		// The "10" argument is the LIMIT clause, so at most ten rows come back, highest score
    		// first.
    		Cursor records = mDb.query("scores",new String[] {"*"}, null,null,null,null,"score desc","10");
    		while(records.moveToNext())
    		{
    			GameScore s = new GameScore();
    			s.mapName = records.getString(records.getColumnIndex("mapName"));
    			s.levelName = records.getString(records.getColumnIndex("levelName"));
    			s.wavesCompleted = records.getInt(records.getColumnIndex("wavesCompleted"));
    			s.totalWaves = records.getInt(records.getColumnIndex("totalWaves"));
    			s.livesLeft = records.getInt(records.getColumnIndex("livesLeft"));
    			s.totalLives = records.getInt(records.getColumnIndex("totalLives"));
    			s.score = records.getInt(records.getColumnIndex("score"));
    			scores.add(s);
    		}
    		records.close();
    		return scores;
    	}
    	catch(Exception e)
    	{
    		// Whatever rows were read before the failure are still returned, possibly an empty
    		// list.
    		System.out.println("exception in readScores: "+e.getMessage());
    	}
    	return scores;
    }
    public void writeScores(ArrayList<GameScore> scores)
    {
    	// This replaces the whole table: every row is deleted, then each list entry is inserted in
    	// list order. An empty list leaves the table empty.
    	mDb.delete("scores",null,null);
    	for(int i=0;i<scores.size();i++)
    	{
    		GameScore s = scores.get(i);
    		ContentValues v = new ContentValues();
    		v.put("mapName",s.mapName);
    		v.put("levelName",s.levelName);
    		v.put("wavesCompleted",s.wavesCompleted);
    		v.put("totalWaves",s.totalWaves);
    		v.put("livesLeft",s.livesLeft);
    		v.put("totalLives",s.totalLives);
    		v.put("score",s.score);
    		mDb.insert("scores",null,v);
    	}
    }
    public void addSnapshot(GameSnapshot snapshot)
    {
    	try
    	{
    		if(snapshot != null)
    		{
    			// The lookup is by map and difficulty, so saving again for the same pair
    			// overwrites its row instead of adding another.
    			Cursor c = mDb.query("snapshots",new String[] {"_id"},"map="+snapshot.map+" and difficulty="+snapshot.difficulty,null,null,null,null);
    			ContentValues v = new ContentValues();
    			v.put("map",snapshot.map);
    			v.put("difficulty",snapshot.difficulty);
    			v.put("waveSet",snapshot.waveSet);
    			v.put("money",snapshot.money);
    			v.put("lives",snapshot.lives);
    			if(c.getCount() > 0)
    			{
    				c.moveToFirst();
    				// The update keeps the existing _id, and the towers are then rebuilt under
    				// that same id.
    				mDb.update("snapshots",v,"_id="+c.getInt(0),null);
    				updateTowers(c.getInt(0),snapshot.towers);
    			}
    			else
    			{
        			// insert returns the new row's id, which becomes snapshot_id for every tower
        			// row.
        			long id = mDb.insert("snapshots",null,v);
        			updateTowers(id,snapshot.towers);
    			}
        		c.close();
    		}
    	}
    	catch(Exception e)
    	{
    		System.out.println("exception in addSnapshot: "+e.getMessage());
    	}
    }
    /**
     * All towers of the snapshot are deleted and then reinserted from the vector. Each element is
     * cast to Tower, and a cast failure is caught by addSnapshot's handler.
     */
    private void updateTowers(long snapshotID,Vector towers)
    {
    	mDb.delete("towers","snapshot_id="+snapshotID,null);
    	for(int i=0 ; i<towers.size() ; i++)
    	{
    		ContentValues v = new ContentValues();
    		Tower t = (Tower)towers.elementAt(i);
    		v.put("snapshot_id",snapshotID);
    		v.put("type",t.type);
    		v.put("x",t.x);
    		v.put("y",t.y);
    		v.put("level",t.level);
    		mDb.insert("towers",null,v);
    	}
    }
    public GameSnapshot getSnapshot(int map,int difficulty)
    {
    	try
    	{
         	// If several rows match, only the first is read.
         	Cursor c = mDb.query("snapshots",new String[] {"*"},"map="+map+" and difficulty="+difficulty,null,null,null,null);
         	if(c.getCount() > 0)
         	{
         		c.moveToFirst();
         		GameSnapshot s = new GameSnapshot();
         		s.map = c.getInt(c.getColumnIndex("map"));
         		s.difficulty = c.getInt(c.getColumnIndex("difficulty"));
         		s.waveSet = c.getInt(c.getColumnIndex("waveSet"));
         		s.money = c.getInt(c.getColumnIndex("money"));
         		s.lives = c.getInt(c.getColumnIndex("lives"));
         		s.towers = new Vector(); 
         	     // The query has no ordering clause, so towers come back in whatever order SQLite
         	     // returns them.
         	     Cursor t = mDb.query("towers",new String[] {"*"},"snapshot_id="+c.getInt(c.getColumnIndex("_id")),null,null,null,null);
         	     while(t.moveToNext())
             	{
             		s.towers.addElement(new Tower(t.getInt(t.getColumnIndex("type")),
             				t.getInt(t.getColumnIndex("x")),
             				t.getInt(t.getColumnIndex("y")),
             				t.getInt(t.getColumnIndex("level"))));
             	}
         	     t.close();
         		c.close();
         		return s;
         	}
         	else
         	{
         		c.close();
         		// null means no saved game exists for this map and difficulty. null is also
         		// returned after an exception.
         		return null;
         	}
    	}
    	catch(Exception e)
    	{
    		System.out.println("exception in getSnapshot: "+e.getMessage());
    	}
		return null;
    }
    public void deleteSnapshot(int map,int difficulty)
    {
    	try
    	{
    		Cursor c = mDb.query("snapshots",new String[] {"_id"},"map="+map+" and difficulty="+difficulty,null,null,null,null);
    		// Every matching snapshot row is removed together with its towers. For example, two
    		// rows for the same map and difficulty are both deleted.
    		while(c.moveToNext())
    		{
    			int sid = c.getInt(0);
    			mDb.delete("snapshots","_id="+sid,null);
    			mDb.delete("towers","snapshot_id="+sid,null);
    		}
    		c.close();
    	}
    	catch(Exception e)
    	{
    		System.out.println("exception in deleteSnapshot: "+e.getMessage());
    	}
    }

}
