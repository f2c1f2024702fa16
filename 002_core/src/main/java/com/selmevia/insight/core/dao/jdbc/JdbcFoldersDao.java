package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.FoldersDao;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The folders users keep their groups and presentations in, in the FOLDER table.
 */
public class JdbcFoldersDao extends JdbcBaseDao implements FoldersDao {

	public JdbcFoldersDao() {
		super();
	}

	/**
	 * @return the folders of the user, in the order they were made (none for no user).
	 */
	@Override
	public List<Folder> getFolders(User user) throws DataAccessException {
		// No user gives a new empty list without a query.
		if (user == null) {
			return new ArrayList<Folder>();
		}
		try {
			// Only the user id is bound as a parameter; the table name comes from the Folder
			// metadata. Ordering by id keeps the list in the same order between calls.
			return constructObject("SELECT * FROM " + getMetadataBean(Folder.class).getTableName() + " WHERE userId = ? ORDER BY id",
					new BeanListHandler<Folder>(Folder.class), Integer.valueOf(user.getId()));
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the folders of user: " + user, e);
		}
	}

	/**
	 * Stores the folder; a new folder (id of zero or less) gets its id.
	 */
	@Override
	public void saveFolder(Folder folder) throws DataAccessException {
		try {
			saveObject(folder);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save folder: " + folder, e);
		}
	}

	/**
	 * Removes the folder only; what it holds is moved or removed by the caller.
	 */
	@Override
	public void deleteFolder(Folder folder) throws DataAccessException {
		try {
			deleteObject(folder);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to delete folder: " + folder, e);
		}
	}
}
