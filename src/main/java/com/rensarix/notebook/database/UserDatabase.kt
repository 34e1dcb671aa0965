/*
 * Stores every note in one SQLite table and gives callers either Cursors or success flags. The
 * helper creates the table on first open. When DATABASE_VERSION rises, it drops the table and
 * recreates it, so the old rows are lost. Text, voice and image notes share the same columns and
 * are told apart by the type value; voice and image rows also keep a file path in src. Each method
 * opens writableDatabase itself, so calls need no set order, and callers must close the Cursors
 * they get back. The text, sound and image updates set status to 2, while updateFavourites and
 * updateStatus touch only their own column.
 */
package com.rensarix.notebook.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class UserDatabase(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        /**
         * Raising this makes onUpgrade run on existing installs, which wipes all stored notes.
         */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "Database01.db"
        private const val TABLE_NAME = "notes"
        const val ID = "id"
        const val TITLE = "title"
        const val BODY = "body"
        const val FAV = "favourite"
        const val TIME = "time"
        const val STATUS = "status"
        const val TYPE = "type"
        const val SRC = "src"


        // TYPE
        const val TYPE_TEXT = 0
        const val TYPE_MUSIC = 1
        const val TYPE_CAMERA = 2


    }

    override fun onCreate(db: SQLiteDatabase) {
        // SQLite gives the time column, declared "long", NUMERIC affinity, so Long times are
        // stored as integers.
        var query = "CREATE TABLE \"$TABLE_NAME\" (\n"
        query += "\t\"$ID\"\tINTEGER PRIMARY KEY AUTOINCREMENT,\n"
        query += "\t\"$TITLE\"\tTEXT,\n"
        query += "\t\"$BODY\"\tTEXT\n"
        query += ", $FAV TEXT, $TIME long,$STATUS INTEGER, $TYPE INTEGER, $SRC TEXT)"
        db.execSQL(query)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The table is dropped rather than migrated, so every stored note is discarded before it
        // is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun updateTables(){
        // The table must lack a status column, because SQLite throws on a duplicate column;
        // onCreate already creates one.
        val query = "ALTER TABLE $TABLE_NAME ADD $STATUS INTEGER"
        this.writableDatabase.execSQL(query)
    }

    // Functions

    val notes: Cursor?
        get() {
            // Returns a fresh Cursor on each property access, with the newest rows first by id.
            val db = this.writableDatabase
            return db.rawQuery("SELECT * from $TABLE_NAME ORDER By $ID DESC", null)
        }

    // Delete

     fun delete(id: String): Boolean {
         
         val db = this.writableDatabase
        // The id is bound as text; the method returns true when at least one row was removed.
        val del = db.delete(TABLE_NAME, "$ID = ?", arrayOf(id))
        return del > 0
    }

    // Update

     fun updateText(id: String, title: String?, content: String?) : Boolean {
         
         val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(BODY, content)
        // Any edit through this method sets status to 2, whatever its earlier value.
        cv.put(STATUS, 2)
        val updatedRows = db.update(TABLE_NAME,cv, "$ID = ?", arrayOf(id))

        return updatedRows > 0
    }

    fun updateTextByTime(time: Long, title: String?, content: String?): Boolean {

        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(BODY, content)
        cv.put(STATUS, 2)
        // Every row with this time is updated. The bound string gets NUMERIC affinity from the
        // column, so "1700000000000" matches 1700000000000.
        val updatedRows = db.update(TABLE_NAME,cv, "$TIME = ?", arrayOf(time.toString()))

        return updatedRows > 0
    }

    fun updateSound(id: String, title: String?, filename: String?) : Boolean {
        
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(SRC, filename)
        cv.put(STATUS, 2)
        // Only title and src change here; body keeps whatever addVoice wrote.
        val updatedRows = db.update(TABLE_NAME,cv, "$ID = ?", arrayOf(id))

        return updatedRows > 0
    }

    fun updateImage(id: String, content: String?, filename: String?) : Boolean {
         
         val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(BODY, content)
        cv.put(SRC, filename)
        cv.put(STATUS, 2)
        val updatedRows = db.update(TABLE_NAME,cv, "$ID = ?", arrayOf(id))

        return updatedRows > 0
    }

    fun updateImageByTime(time: Long, content: String?, filename: String?): Boolean {

        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(BODY, content)
        cv.put(SRC, filename)
        cv.put(STATUS, 2)
        val updatedRows = db.update(TABLE_NAME, cv, "$TIME = ?", arrayOf(time.toString()))

        return updatedRows > 0
    }

     fun updateFavourites(id: String, value: String?) :  Boolean {
         
         val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(FAV, value)
        // Status is left untouched here, unlike in the text, sound and image updates.
        val updatedRows = db.update(TABLE_NAME,cv, "$ID = ?", arrayOf(id))

        return updatedRows > 0
     }

    fun updateStatus(id: String, value: Int) :  Boolean {
        
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(STATUS, value)
        val updatedRows = db.update(TABLE_NAME,cv, "$ID = ?", arrayOf(id))

        return updatedRows > 0
    }



    // Add
    fun addText(title: String?, content: String?, time: Long): Boolean {
        
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(BODY, content)
        // The favourite flag is stored as the text "0", and getFavourites looks for '1'.
        cv.put(FAV, "0")
        cv.put(TIME, time)
        cv.put(STATUS, 0)
        cv.put(TIME, time)
        cv.put(SRC, "")
        cv.put(TYPE, TYPE_TEXT)

        // insert returns -1 on failure and AUTOINCREMENT ids start at 1, so rowId > 0 means the
        // row was added.
        val rowId = db.insert(TABLE_NAME, null, cv)

        return rowId > 0
    }

    fun addText(title: String?, content: String?, time: Long, fav : Int): Boolean {
         
         val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(BODY, content)
        cv.put(FAV, fav.toString())
        cv.put(TIME, time)
        cv.put(STATUS, 0)
        cv.put(SRC, "")
        cv.put(TYPE, TYPE_TEXT)

        val rowId = db.insert(TABLE_NAME, null, cv)

        return rowId > 0
    }

    /**
     * This overload lets the caller set favourite and status instead of the defaults of 0 and 0.
     */
    fun addText(title: String?, content: String?, time: Long, fav : Int, status : Int): Boolean {
        
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(BODY, content)
        cv.put(FAV, fav.toString())
        cv.put(TIME, time)
        cv.put(STATUS, status)
        cv.put(SRC, "")
        cv.put(TYPE, TYPE_TEXT)

        val rowId = db.insert(TABLE_NAME, null, cv)

        return rowId > 0
    }

     fun addVoice(title: String?, path: String, time: Long) : Boolean {
         
         val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, title)
        // The path is embedded in body, so "a.m4a" becomes "{[attachment]\n[a.m4a]}" and getFilter
        // can also find the row by its path.
        cv.put(BODY, "{[attachment]\n[" + path + "]}")
        cv.put(FAV, "0")
        cv.put(TIME, time)
        cv.put(STATUS, 0)
        cv.put(SRC, path)
        cv.put(TYPE,
            TYPE_MUSIC
        )
        val rowId = db.insert(TABLE_NAME, null, cv)

        return rowId > 0
     }

    fun addImage(path: String, time: Long, desc:String) : Boolean {
        
        val db = this.writableDatabase
        val cv = ContentValues()
        // Image rows always get the literal title "title", and the description goes into body.
        cv.put(TITLE, "title")
        cv.put(BODY, desc)
        cv.put(FAV, "0")
        cv.put(TIME, time)
        cv.put(STATUS, 0)
        cv.put(SRC, path)
        cv.put(TYPE,
            TYPE_CAMERA
        )
        val rowId = db.insert(TABLE_NAME, null, cv)

        return rowId > 0
    }

    fun addImage(path: String, time: Long, desc:String, status : Int, fav:Int) : Boolean {
        
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(TITLE, "title")
        cv.put(BODY, desc)
        // fav is put as an Int, but the favourite column's TEXT affinity stores 1 as "1", so
        // getFavourites still matches it.
        cv.put(FAV, fav)
        cv.put(TIME, time)
        cv.put(STATUS, status)
        cv.put(SRC, path)
        cv.put(TYPE, TYPE_CAMERA)
        val rowId = db.insert(TABLE_NAME, null, cv)

        return rowId > 0
    }

    // Filters
    fun getFilter(key: String): Cursor? {
        
        val db = this.writableDatabase
        // The key is found anywhere in body or title, case-insensitively for ASCII letters. A % or
        // _ inside the key acts as a wildcard, and an empty key matches every row with a non-null
        // body or title. The results have no ordering.
        val query = "SELECT * FROM $TABLE_NAME WHERE $BODY like ? OR $TITLE like ?"
        return db.rawQuery(query, arrayOf("%$key%", "%$key%"))
    }

     fun getFavourites(): Cursor? {
         
         val db = this.writableDatabase
         // Rows are matched on the text '1', which is how every add method stores a favourite.
         val query = "SELECT * from $TABLE_NAME WHERE $FAV = '1' ORDER By $ID DESC"
         return db.rawQuery(query, null)
     }

    fun getDuplicates(title: String, content: String): Cursor? {
        
        val db = this.writableDatabase
        val whereClause = "WHERE $BODY = ? AND $TITLE = ?"
        // Both values are passed as parameters and compared exactly as stored.
        return db.rawQuery("SELECT * from $TABLE_NAME $whereClause", arrayOf(content, title))
    }

    fun getDuplicatesByTime(time: Long): Cursor? {
        
        val db = this.writableDatabase
        // time is a Long, so only digits and a minus sign can enter the SQL. The quoted literal is
        // converted to a number when compared with the NUMERIC column.
        val whereClause = "WHERE $TIME = '$time'"
        return db.rawQuery("SELECT * from $TABLE_NAME $whereClause", null)
    }

}
