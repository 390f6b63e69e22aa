/*
 * Contract for rendering documentation text of a requested type from an engine.
 */
package com.jalsalix.aussomserver.docs;

import com.aussom.Engine;
import com.aussom.ast.aussomException;

public interface DocWriterInt {
  public String writeDoc(Engine engine, String sType) throws aussomException;
}
