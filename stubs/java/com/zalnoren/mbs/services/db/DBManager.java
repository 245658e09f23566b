// Stand-in for the platform's DBManager service interface (com.zalnoren.mbs.services.db).
package com.zalnoren.mbs.services.db;

import java.io.IOException;

/**
 * Service that hands out named databases.
 */
public interface DBManager {

	DB getCustomDB(String name) throws IOException;
}
