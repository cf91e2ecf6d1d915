// Stand-in for the host application's data handler service interface (com.belteza.api.data): a handler opens the files it can read.
package com.belteza.api.data;

import java.io.File;

public interface DataObjectHandlerInterface {

    public boolean canRead(File file);

    public void createObjectWithProperties(File[] files, Object... properties);
}
