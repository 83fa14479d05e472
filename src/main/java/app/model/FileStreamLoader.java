/*
 * Opens named assets as file streams from the external storage directory, in place of
 * CharacterSprite's own openAsset.
 */
package app.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.util.StorageUtils;

public class FileStreamLoader extends CharacterSprite{

	@Override
	public InputStream openAsset(String name) {
		File externalDir = StorageUtils.getExternalDir() ;
		File file = new File(externalDir, name);
		
		FileInputStream fis = null ;
		try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace() ;
        }
		
		// Null if opening failed, for example when the file is missing; a non-null stream is left
		// for the caller to close.
		return fis;
	}
}
