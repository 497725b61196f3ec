/*
 * An IOException subtype carrying no message or extra state.
 */
package com.qualenor.data;

import java.io.IOException;

public class LakeOfStorageException  extends IOException {

	public LakeOfStorageException() {
      super();
    }

}
