/*
 * Supplies create() for an index held only in heap memory: it installs a ByteBuffersDirectory and
 * lets the parent's initWriter open the writer, reader and searcher, so the contents last only
 * until close().
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomException;
import com.aussom.types.AussomType;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.ByteBuffersDirectory;

public class AussomLuceneMemoryIndex extends AussomLuceneIndex {

    public AussomType create(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // A new directory on each call, so calling create() again starts an empty index.
            directory = new ByteBuffersDirectory();
            initWriter(IndexWriterConfig.OpenMode.CREATE);
            return env.getClassInstance();
        } catch (IOException e) {
            return new AussomException("luceneMemoryIndex.create(): IO Exception creating in-memory index. (" + e.getMessage() + ")");
        }
    }
}
