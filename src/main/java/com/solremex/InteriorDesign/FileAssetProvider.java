/*
 * Exposes files bundled in the app's assets through content URIs whose path, minus its leading
 * slash, names the asset. onCreate captures the AssetManager, and both open methods then hand back
 * an AssetFileDescriptor for the named asset. query answers with a single-row cursor that gives
 * the name, the size when it can be read, a fixed JPEG type and a data value. Inserts, deletes and
 * updates change nothing, and the Gallery activity's share action builds URIs in this form.
 */
package com.solremex.InteriorDesign;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
	/**
	 * Set in onCreate and used by every open and query call, so it relies on onCreate having run
	 * first.
	 */
	private AssetManager assets;
	
	private static String errorMessage(Uri uri)
	{
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}
	
	@Override public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	@Override public String getType(Uri uri)
	{
		// Every URI is reported as JPEG whatever the asset holds, and query reports the same type.
		return "image/jpeg";
	}
	
	@Override public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override public boolean onCreate()
	{
		assets = getContext().getAssets();
		return true;
	}
	
	@Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
    	// Drops the leading slash, so a path such as /Gallery95963/x.jpg becomes
    	// Gallery95963/x.jpg relative to the assets root; the mode argument is not used.
    	String assetPath = uri.getPath().substring(1);
    	if(assetPath == null)
    		throw new FileNotFoundException(errorMessage(uri));
    	
    	try
    	{
    		return assets.openFd(assetPath);
    	}
    	catch(IOException e)
    	{
    		// Any open failure, including a missing asset or a compressed one that openFd cannot
    		// map, reaches the caller as FileNotFoundException with the localized message.
    		throw new FileNotFoundException(errorMessage(uri));
    	}
    }
    
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
    {
    	return null;
    }
    
    /**
     * The MIME filter and options are ignored, so this returns the same descriptor as
     * openAssetFile.
     */
    @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
    {
    	String assetPath = uri.getPath().substring(1);
    	
    	if(assetPath == null)
    		throw new FileNotFoundException(errorMessage(uri));
    	
    	try
    	{
    		return assets.openFd(assetPath);
    	}
    	catch(IOException e)
    	{
    		throw new FileNotFoundException(errorMessage(uri));
    	}
    }
	
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String assetPath = uri.getPath().substring(1);
		// Stays 0 when the asset cannot be opened, and 0 selects the column set without SIZE.
		long size = 0;
		
		if(assetPath != null)
		{
			try
			{
				AssetFileDescriptor file = assets.openFd(assetPath);
				
				if(file != null)
				{
					size = file.getLength();
					file.close();
				}
			}
			catch(IOException e)
			{
					// size stays 0
			}
		}
		
		String[] columns = null;
	    
		// A zero size leaves the SIZE column out entirely: a missing asset gives three columns,
		// while a 52000-byte asset gives four, with 52000 in SIZE.
		if(size == 0)
			columns = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATA };
	    else
	    	columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATA };
	    
	    MatrixCursor cursor = new MatrixCursor(columns);
	    
	    // Row values must line up with the chosen columns; the display name and data both use the
	    // last path segment, such as x.jpg; projection, selection and sort order are not used.
	    if(size == 0)
	    	cursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
	    else
	    	cursor.addRow(new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
		
		return cursor;
	}
	
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
