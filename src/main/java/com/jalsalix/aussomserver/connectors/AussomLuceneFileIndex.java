/*
 * Opens a Lucene index stored on disk at a path under the configured app directory, using the
 * directory and writer setup inherited from AussomLuceneIndex. open resolves the script file name,
 * chooses the open mode, opens an FSDirectory, initializes the writer and records the path for
 * getIndexPath.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerFileResource;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;
import com.jalsalix.aussomserver.Util;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

public class AussomLuceneFileIndex extends AussomLuceneIndex {
	protected String indexPath = "";
	
	public AussomType open(Environment env, ArrayList<AussomType> params) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		String fileName = ((AussomString)params.get(0)).getValueString();
		IndexWriterConfig.OpenMode mode;
		
		// Get file path from app
		AussomServerFileResource hfr = Util.getAussomServerFileResource(env, fileName, false);
		this.indexPath = AussomServer.get().getConfig().getAppDir() + "/" + hfr.getFullFileNameString();
		
		// Get whether or not to reset index
		boolean reset = false;
		// The reset flag is optional and read only when the second argument is a bool; true
		// selects CREATE, which replaces any existing index, otherwise CREATE_OR_APPEND keeps it.
		if (params.size() > 1) {
			if (params.get(1).getType() == cType.cBool)
				reset = ((AussomBool) params.get(1)).getValue();
		}
		
		if (reset == true) 
			mode = IndexWriterConfig.OpenMode.CREATE;
		else 
			mode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND;
		
		// Init directory
		try {
			this.directory = FSDirectory.open(Paths.get(this.indexPath));
			initWriter(mode);
		} catch (IOException e) {
			// An IO failure is returned to the script as an exception value rather than thrown.
			return new AussomException("luceneFileIndex.open(): IO Exception opening index at '" + this.indexPath + "'. (" + e.getMessage() + ")");
		}

		return env.getClassInstance();
	}
	
	public AussomType getIndexPath(Environment env, ArrayList<AussomType> params) throws aussomException {
		// Empty until open has run.
		return new AussomString(this.indexPath);
	}
}
