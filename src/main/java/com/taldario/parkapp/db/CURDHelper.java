/*
 * Wraps ORMLite table operations for any bean type T on the app's SQLite database. Each operation
 * builds a DAO for the class passed in and runs one insert, update, delete or query, with errors
 * thrown to the caller as SQLException. The where-based methods turn a column-to-value map into
 * equality tests joined by AND.
 */
package com.taldario.parkapp.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Generic table helper. Every method builds its DAO from connectionSource, while commit and close
 * act on the separate connection field; close also releases the shared helper.
 */
public class CURDHelper<T> {
	private DBOrmHelper helper;
	private ConnectionSource connectionSource;
	private AndroidDatabaseConnection connection;
	private boolean autoCommit = true;
	String TAG = "CURDHelper";

	/**
	 * OpenHelperManager counts each getHelper call, so each instance needs one matching release
	 * through closeIgnoreAllException. Passing the application context keeps the helper from
	 * holding an activity.
	 */
	public CURDHelper(Context context) {
		helper = OpenHelperManager.getHelper(context.getApplicationContext(),
				DBOrmHelper.class);
		connectionSource = helper.getConnectionSource();
		connection = new AndroidDatabaseConnection(helper.getWritableDatabase(),
				true);
		
	}

	public void setAutoCommit(boolean isAutoCommit) {
	}

	/**
	 * 连接是否自动提交
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean isAutoCommit() throws SQLException {
		return connection.isAutoCommit();
	}

	/**
	 * 请求数据库提交
	 * @throws SQLException 
	 */
	public void commit() throws SQLException {
		// Calls commit only when the connection is not in auto-commit mode; otherwise it only
		// logs.
		if (connection.isAutoCommit()) {
			Log.w(TAG, "Double commit!!!Helper has given up this operation.");
		} else {
			connection.commit(null);
			Log.w(TAG, "Congratulations!!Commit successfully!!!");
		}
	}

	/**
	 * 关闭连接,忽略异常
	 */
	public void closeIgnoreAllException() {
		connection.closeQuietly();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * 插入一条数据<br>
	 * 
	 * @param bean
	 * @param clazz
	 * @throws SQLException
	 */
	public void create(T bean, Class<T> clazz) throws SQLException {
		// 获取这个表的DAO
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		// Inserts one row from the bean's mapped fields.
		s.create(bean);
	}

	/**
	 * 逐条插入数据<br>
	 * 
	 * @param beans
	 * @param clazz
	 * @throws SQLException
	 */
	public void createList(List<T> beans, Class<T> clazz) throws SQLException {
		// 获取这个表的DAO
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		// Each bean is a separate insert. The loop stops at the first failing bean, and beans
		// already inserted are not undone here.
		Iterator<T> its = beans.iterator();
		while (its.hasNext()) {
			T bean = its.next();
			s.create(bean);
		}
	}

	/**
	 * 更新数据<br>
	 * 
	 * @param bean
	 * @param clazz
	 * @throws SQLException
	 */
	public void update(T bean, Class<T> clazz) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		// ORMLite matches the row by the class's id field, so the bean must carry the id of an
		// existing row.
		s.update(bean);
	}

	/**
	 * 更新数据<br>
	 * 
	 * @param beans
	 * @param clazz
	 * @throws SQLException
	 */
	public void updateList(List<T> beans, Class<T> clazz) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		Iterator<T> its = beans.iterator();
		while (its.hasNext()) {
			T bean = its.next();
			s.update(bean);
		}
	}

	/**
	 * 获取所有<br>
	 * 
	 * @param clazz
	 * @throws SQLException
	 */
	public List<T> queryForAll(Class<T> clazz) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		return s.queryForAll();
	}

	/**
	 * 获取所有排序<br>
	 * 
	 * @param clazz
	 * @param orderbyColumn 排序的列
	 * @param asc 是否升序
	 * @throws SQLException
	 */
	public List<T> queryForAllOrderBy(Class<T> clazz,String orderbyColumn,boolean asc) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		QueryBuilder<T, Void> queryBuilder = s.queryBuilder();
		// orderbyColumn is a column name; asc false sorts descending.
		queryBuilder.orderBy(orderbyColumn, asc);
		return queryBuilder.query();
	}
	
	public void test()  {
		
	}
	/**
	 *  
	 * 按条件查询,条件之间为AND<br>
	 * 
	 * @param clazz
	 * @param wheres 列名与值
	 * @throws SQLException
	 */
	public List<T> queryWhere(Class<T> clazz,HashMap<String, String> wheres) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		QueryBuilder<T, Void> qb=s.queryBuilder();
		Where<T, Void> wb = qb.where();
		Iterator<Entry<String, String>> it= wheres.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry =  it.next();
			// Each entry becomes column = value, with AND placed only between entries. For
			// example, {a=1, b=2} gives a = '1' AND b = '2', in the HashMap's iteration order,
			// which does not change the result.
			wb.eq(entry.getKey(), entry.getValue());
			if (it.hasNext()) {
				wb.and();
			}
		}
		// Logs the built WHERE text before the query runs.
		Log.w(TAG, wb.getStatement());
		return qb.query();
	}

	public void delete(T bean, Class<T> clazz) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		// Deletes by the bean's id value, the same way update matches rows.
		s.delete(bean);
	}

	public void clearTable(Class<T> clazz) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		DeleteBuilder<T, Void> db= s.deleteBuilder();
		Log.w(TAG, db.prepareStatementString());
		// No where clause is set, so this removes every row of the table.
		db.delete();
	}
	public int deleteWhere(Class<T> clazz, HashMap<String, String> wheres) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		DeleteBuilder<T, Void> qb=s.deleteBuilder();
		Where<T, Void> wb = qb.where();
		Iterator<Entry<String, String>> it= wheres.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry =  it.next();
			// Same AND joining as queryWhere, but the matching rows are deleted instead of
			// returned.
			wb.eq(entry.getKey(), entry.getValue());
			if (it.hasNext()) {
				wb.and();
			}
		}
		Log.w(TAG, wb.getStatement());
		// Returns the number of rows ORMLite reports as removed.
		return qb.delete();
	}
	public void deleteList(Collection<T> bean, Class<T> clazz) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		// Deletes all beans in the collection by their ids in one call.
		s.delete(bean);
	}
	

	/**
	 * @return the connectionSource
	 */
	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	/**
	 * @param connectionSource the connectionSource to set
	 */
	public void setConnectionSource(ConnectionSource connectionSource) {
		// Later operations build their DAOs from this source; the connection used by commit and
		// close stays as it was.
		this.connectionSource = connectionSource;
	}
	/**
	 * @return the connection
	 */
	public AndroidDatabaseConnection getConnection() {
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(AndroidDatabaseConnection connection) {
		this.connection = connection;
	}
	public List<T> queryWhereOrderBy(Class<T> clazz,HashMap<String, String> wheres,String orderby,boolean asc) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		QueryBuilder<T, Void> qb=s.queryBuilder();
		Where<T, Void> wb = qb.where();
		Iterator<Entry<String, String>> it= wheres.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry =  it.next();
			wb.eq(entry.getKey(), entry.getValue());
			if (it.hasNext()) {
				wb.and();
			}
		}
		Log.w(TAG, wb.getStatement());
		// Sorting is added after the where clause, which is joined the same way as in queryWhere.
		qb.orderBy(orderby, asc);
		return qb.query();
	}
	/**
	 *  
	 * 获取某列去重后的值并排序<br>
	 * @param select_columnName 选择的列
	 * @param order_columnName 排序的列
	 * @throws SQLException
	 */
	public List<T> queryAllDistinctValueOrderBy(Class<T> clazz,String select_columnName,String order_columnName,boolean asc) throws SQLException {
		Dao<T, Void> s = DaoManager.createDao(connectionSource, clazz);
		QueryBuilder<T, Void> qb=s.queryBuilder();
		// Only the selected column is read, so the returned beans have just that field filled, and
		// distinct drops rows that repeat its value.
		qb.selectColumns(select_columnName);
		qb.distinct();
		qb.orderBy(order_columnName, asc);
		return qb.query();
	}
	
}
