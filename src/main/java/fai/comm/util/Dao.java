/*
 * Wraps one JDBC Connection and turns Param data, matchers and updaters into parameterized SQL for
 * select, insert, replace, upsert, update, delete and batch writes. Builders assemble the SQL text
 * and bind values through setStmt. Execution then goes through executeQuery, executeUpdate or
 * executeBatch, which report counts, running statements, slow calls and exceptions to
 * daoStatSourcer and close the statement in their finally. Failures come back as negative codes or
 * null, and the last vendor error code is kept in m_sqlErrno. setConn and setDaoStatSourcer must
 * be called before any execute, commit or rollback, because the stat sourcer is used without null
 * checks.
 */
package fai.comm.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class Dao
{
	/**
	 * Threshold in milliseconds above which isValid and isClosed log their elapsed time.
	 */
	private final static long GET_DAO_TIME = 200;
	
	/**
	 * When set, close hands this Dao back to the pool through closeDao instead of closing the
	 * connection itself.
	 */
	private DaoPool m_pool = null;
	/**
	 * Receives call counters, running-statement markers, slow-query timings and exceptions from
	 * every execute path, plus commit and rollback counts.
	 */
	private DaoStatSourcer daoStatSourcer;
	private Connection m_conn = null;
	/**
	 * Mirrors the mode last requested through setAutoCommit; close resets it to true whatever
	 * happens there.
	 */
	private boolean m_autoCommit = true;
	/**
	 * Holds the vendor error code of the last SQLException caught in prepare, update, batch or
	 * query paths; success never clears it.
	 */
	private int m_sqlErrno = 0;
	/**
	 * Threshold in milliseconds for logging slow commits, result conversions and FOUND_ROWS
	 * lookups.
	 */
	private static final long LOG_TIME = 1000;
	
	//select参数(select arg)
	public static class SelectArg
	{
		/**
		 * Returns null when table or field is missing or empty. For example, table "t", field "*",
		 * a matcher giving "aid=?", an order giving "id", start 0 and limit 10 produce "select *
		 * from t where aid=? order by id limit 10".
		 */
		public String getSql()
		{
			if (table == null || table.isEmpty()
					|| field == null || field.isEmpty()) return null;
			String sql = "select";
			if (searchArg != null && searchArg.totalSize != null)
			{
				// Added only when the caller wants a total count, so that the follow-up select
				// FOUND_ROWS() in executeQuery returns the row count without the LIMIT.
				sql += " SQL_CALC_FOUND_ROWS";
			}
			sql += " " + field + " from " + table;
			if (searchArg != null && searchArg.matcher != null)
			{
				String cond = searchArg.matcher.getSql();
				// An empty condition from the matcher adds no where clause, so the query then
				// covers the whole table.
				if (!cond.isEmpty())
				{
					sql += " where " + cond;
				}
			}
			//group
			if (group != null && !group.isEmpty()) {  sql += " group by " + group;  }
			if (searchArg != null && searchArg.cmpor != null)
			{
				String order = searchArg.cmpor.getSql();
				if (!order.isEmpty())
				{
					sql += " order by " + order;
				}
			}
			// Zero or negative start and limit count as not given.
			int start = 0;
			if (searchArg != null && searchArg.start > 0)
			{
				start = searchArg.start;
			}
			int limit = Integer.MAX_VALUE;
			if (searchArg != null && searchArg.limit > 0)
			{
				limit = searchArg.limit;
			}
			// With no offset, a limit clause is written only when a positive limit was given. With
			// an offset the two-number form needs a count, so start 20 and no limit gives "limit
			// 20,2147483647".
			if (start == 0)
			{
				if (limit != Integer.MAX_VALUE)
					sql += " limit " + limit;
			}
			else if (start > 0)
			{
				sql += " limit " + start + "," + limit;
			}
			return sql;
		}
	
		/**
		 * table, field and group are pasted into the SQL as text; only matcher values go through
		 * placeholders.
		 */
		public String table = null;
		public String field = "*";
		public String group = null;
		/**
		 * Defaults to a non-null SearchArg, so a new SelectArg needs only table set to build a
		 * query.
		 */
		public SearchArg searchArg = new SearchArg();
	}
	
	/**
	 * Binds the values to consecutive parameters starting at start and stops at the first failing
	 * value, returning its code. On success refNext receives the next free index: start 1 with
	 * three values gives 4, which lets a caller keep binding a later clause.
	 */
	public static int setStmt(PreparedStatement stmt,
			final int start,
			final Vector<Object> valueVec,
			final Ref<Integer> refNext)
	{
		int rt = -1;
		if (null == stmt)
		{
			rt = -111;
			Log.logErr(rt, "stmt=null");
			return rt;
		}
		int index = start;
		for (Object value : valueVec)
		{
			rt = setStmt(stmt, index, value);
			if (0 != rt)
			{
				return rt;
			}
			++index;
		}
		if (null != refNext)
		{
			refNext.value = index;
		}
		return 0;
	}
	
	/**
	 * Picks the JDBC setter from the runtime type of value. Returns 0 on success, -111 when stmt
	 * is null, and -112 for any binding failure, including unsupported types.
	 */
	public static int setStmt(PreparedStatement stmt,
			final int index,
			final Object value)
	{
		int rt = -1;
		try
		{
			if (null == stmt)
			{
				rt = -111;
				Log.logErr(rt, "stmt=null");
				return rt;
			}
			if (null == value)
			{
				// A Java null is bound with the generic Types.NULL.
				stmt.setNull(index, Types.NULL);
			}
			else if (value instanceof String)
			{
				long start = System.currentTimeMillis();
				// The string goes through Converter.utf8mbString before binding; a conversion over
				// 300 ms is logged with the string length.
				String newValue = Converter.utf8mbString((String)value);
				long end = System.currentTimeMillis();	
				if (end - start > 300) {
					Log.logStd("utf8mbString in dao slow.use time=%s;len=%s",(end - start),((String)value).length());
				}
				stmt.setString(index, newValue);
			}
			else if (value instanceof Integer)	stmt.setInt(index, (Integer)value);
			else if (value instanceof Long)		stmt.setLong(index, (Long)value);
			else if (value instanceof Boolean)	stmt.setBoolean(index, (Boolean)value);
			else if (value instanceof Double)	stmt.setDouble(index, (Double)value);
			else if (value instanceof Calendar)
			{
				stmt.setTimestamp(index, Parser.parseTimestamp((Calendar)value));
			}
			else if (value instanceof Null)
			{
				Null nullValue = (Null)value;
				// A typed Null marker picks the SQL type of the null. A CALENDAR marker binds
				// integer 0 instead of SQL NULL.
				if (nullValue.type == Var.Type.CALENDAR) {
					stmt.setInt(index, 0);
				}
				else if (nullValue.type == Var.Type.STRING) {
					stmt.setNull(index, Types.VARCHAR);
				}
				else if (nullValue.type == Var.Type.BYTE_BUFFER) {
					stmt.setNull(index, Types.BLOB);
				}
				else {
					stmt.setNull(index, Types.NULL);
				}
			}
			else if (value instanceof ByteBuffer)
			{
				// Copies bytes from index 0 up to limit with absolute get. The buffer position is
				// left unchanged, and bytes before the position are included.
				ByteBuffer buf = (ByteBuffer)value;
				int size = buf.limit();
				byte[] bytes = new byte[size];
				for (int i=0; i<size; ++i)
				{
					bytes[i] = buf.get(i);
				}
				stmt.setBytes(index, bytes);
			}
			else
			{
				// Unsupported types are thrown here so the catch below turns them into -112.
				throw (new SQLException("value type unknown;type="+value.getClass()));
			}
			return 0;
		}
		catch (SQLException exp)
		{
			rt = -112;
			Log.logErr(rt, exp, "code="+exp.getErrorCode());
		}
		catch (Exception exp)
		{
			rt = -112;
			Log.logErr(rt, exp);
		}
		return rt;
	}
	
	public void setPool(DaoPool pool)
	{
		m_pool = pool;
	}
	
	public void setDaoStatSourcer(DaoStatSourcer daoStatSourcer) {
		this.daoStatSourcer = daoStatSourcer;
	}

	/**
	 * The only connection every operation uses; getConn simply returns it.
	 */
	public void setConn(Connection conn)
	{
		m_conn = conn;
	}

	/** 返回操作错误号, 尽量之前避免
	描述
		返回自从上次执行sql语句产生的错误号, 如果没有任何错误则返回0.
	参数
		无.
	返回值
		返回自从上次执行sql语句产生的错误号, 如果没有任何错误则返回0
	*/
	public int getSqlErrno()
	{
		return m_sqlErrno;
	}
	
	/**
	 * Returns false when there is no connection or the check throws. isValid(1) may wait up to one
	 * second. Timing is logged in finally, so slow failed checks are reported too.
	 */
	public boolean isValid()
	{	
		long beg = System.currentTimeMillis();
		try{
		if (null == m_conn)
		{
			return false;
		}
		try
		{
			return m_conn.isValid(1);
		}
		catch (Exception exp)
		{
			Log.logErr(-110, exp, "isValid error");
			return false;
		}
		}finally{
			final long end = System.currentTimeMillis();
			if (end - beg > GET_DAO_TIME) {	
				Log.logStd(" check isValid time more than %d; time = %d;",GET_DAO_TIME,end - beg);
			}
		}
	}
	
	/**
	 * A missing connection or an error while checking both count as closed.
	 */
	public boolean isClosed()
	{	
		long beg = System.currentTimeMillis();
		try{
		if (null == m_conn)
		{
			return true;
		}
		try
		{
			return m_conn.isClosed();
		}
		catch (SQLException exp)
		{
			Log.logErr(-110, exp, "code="+exp.getErrorCode());
		}
		catch (Exception exp)
		{
			Log.logErr(-110, exp, null);
		}
		return true;
		}finally{
			final long end = System.currentTimeMillis();
			if (end - beg > GET_DAO_TIME) {	
				Log.logStd(" check is closeed time more than %d; time = %s;",
						GET_DAO_TIME,
						end - beg
						);
			}
		}
	}

	/** 改变自动提交模式
	描述
		此函数调用后改变数据库连接对象在autocommit下的行为. 解释其中的区别请看函数commit.
	参数
		autoCommit
			true表明使用autocommit模式
			false表明明使用非autocommit模式
	返回值
		成功返回0.
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int setAutoCommit(boolean autoCommit)
	{
		// The mode is stored even without a connection, and 0 is returned in that case.
		int rt = -110;
		try
		{
			m_autoCommit = autoCommit;
			if (m_conn != null) m_conn.setAutoCommit(m_autoCommit);
			return 0;
		}
		catch (SQLException exp)
		{
			Log.logErr(rt, exp, "code="+exp.getErrorCode());
		}
		catch (Exception exp)
		{
			Log.logErr(rt, exp, null);
		}
		return rt;
	}

	/** 关闭数据库连接
	描述
		关闭数据库连接, 释放连接对象. 释放连接对象后, Dao对象将不能再用. Dao对象调用prepareStatement, select,
		update等将出错.
		
		注意: 这仅仅为应用程序关闭数据库连接, 而非实际关闭到数据库.
	参数
		无.
	返回值
		无.
	*/
	public void close()
	{
		try
		{
			try
			{
				if (m_conn != null)
				{
					// In manual-commit mode, pending work is rolled back so the connection is not
					// handed on with an open transaction. Autocommit is then restored to true.
					if (!m_conn.getAutoCommit())
					{
						m_conn.rollback();//保证回滚
					}
					m_conn.setAutoCommit(true);
				}
			}
			catch (SQLException exp)
			{
				Log.logErr(-110, exp, "code="+exp.getErrorCode());
			}
			catch (Exception exp)
			{
			}
			// Without a pool the connection itself is closed; with a pool the Dao is passed to
			// closeDao. m_conn is not cleared here.
			if (m_pool == null)
			{
				if (m_conn != null)
				{
					m_conn.close();
				}
			}
			else
			{
				m_pool.closeDao(this);
			}
		}
		catch (Exception exp)
		{
			Log.logErr(-110, exp, "close error");
		}
		finally
		{
			m_autoCommit = true;
		}
	}

	/** 提交操作
	描述
		提交所有自从上次commit以来的操作.
		
		当使用Dao对象时, 需要分为两种情况.
		a.缺省情况下, Dao被创建成自动提交(autonomous commit), 也就是说每执行一个数据库操作就提交, 所以这种模式下可以不执行commit.
		b.非自动提交模式, 也就是setAutoCommit(false). 在这种模式下, 每一条sql操作语句都需要考虑是否commit.
	参数
		无.
	返回值
		成功返回0.
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int commit()
	{
		// Returns 0 without doing anything when there is no connection. Otherwise a failure is
		// logged, counted and returned as -110.
		try
		{
			if (m_conn != null)
			{
				long beg=System.currentTimeMillis();
				m_conn.commit();
				daoStatSourcer.statCommitCnt();
				long end=System.currentTimeMillis();
				if (end-beg>=LOG_TIME) {
					
					Log.logStd("Dao commit %s ms;",(end-beg));
				}
			}
			return 0;
		}
		catch (SQLException exp)
		{
			Log.logErr(-110, exp, "commit err;errorCode=%s;", exp.getErrorCode());
			daoStatSourcer.statExecuteExp(exp, "commit;");
		}
		catch (Exception exp)
		{
			Log.logErr(-110, exp, "commit err;");
			daoStatSourcer.statExecuteExp(exp, "commit;");
		}
		return -110;
	}

	/** 返回操作
	描述
		回滚所有自从上次commit以来的操作.
	参数
		无.
	返回值
		无.
	*/
	public void rollback()
	{
		// Failures are logged and counted but not returned, so callers cannot tell whether the
		// rollback succeeded.
		try
		{
			if (m_conn != null)
			{
				m_conn.rollback();
				daoStatSourcer.statRollBackCnt();
			}
		}
		catch (SQLException exp)
		{
			Log.logErr(-110, exp, "errorCode=%s", exp.getErrorCode());
			daoStatSourcer.statExecuteExp(exp, "rollback;");
		}
		catch (Exception exp)
		{
			Log.logErr(-110, exp, "rollback err;");
			daoStatSourcer.statExecuteExp(exp, "rollback;");
		}
	}

	/** 预编译sql语句
	描述
		为事先准备的sql语句作基本检查和预编译, 将生成的语句保存在stmt. 参见PreparedStatement的描述
		与update, insert, delete, select不同, prepareStatement输入的是一条sql语句,
		并且会返回stmt.
	参数
		sql
			SQL statement string
	返回值
		成功返回sql语句的PreparedStatement.
		失败返回null.
	*/
	public PreparedStatement prepareStatement(String sql)
	{
		// Returns null when there is no connection or preparation fails. The execute methods
		// accept that null and report it as a failure, so callers can chain without checking.
		Connection conn = getConn();
		if (conn == null)
		{
			return null;
		}
		try
		{
			return conn.prepareStatement(sql);
		}
		catch (SQLException exp)
		{
			m_sqlErrno = exp.getErrorCode();
			Log.logErr(-111, exp, "code="+m_sqlErrno);
		}
		catch (Exception exp)
		{
			Log.logErr(-111, exp, null);
		}
		return null;
	}

	/**
	 * Used wherever a generated key must be read back afterwards, because plain prepared
	 * statements do not return them.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
	{
		Connection conn = getConn();
		if (conn == null)
		{
			return null;
		}
		try
		{
			return conn.prepareStatement(sql, autoGeneratedKeys);
		}
		catch (SQLException exp)
		{
			m_sqlErrno = exp.getErrorCode();
			Log.logErr(-111, exp, "code="+m_sqlErrno);
		}
		catch (Exception exp)
		{
			Log.logErr(-111, exp, null);
		}
		return null;
	}

	/** select record from table
	描述
		执行sql的select命令.
	参数
		arg
			SelectArg的参数
	返回值
		返回沿sql命令执行的结果集列表.
		操作失败返回null.
	*/
	public FaiList<Param> select(SelectArg arg)
	{
		return select(arg, false);
	}
	
	/**
	 * When getSelectStmt yields null, executeQuery logs and returns null. The searchArg's
	 * totalSize reference is passed on, so it receives the FOUND_ROWS count.
	 */
	public FaiList<Param> select(SelectArg arg, boolean returnNull)
	{
		PreparedStatement stmt = getSelectStmt(arg);
		if (arg.searchArg != null)
		{
			return executeQuery(stmt, arg.searchArg.totalSize, returnNull);
		}
		else
		{
			return executeQuery(stmt, null, returnNull);
		}
	}

	/** select first record list from table
	描述
		执行sql的select命令, 返回第1个记录.
	参数
		arg
			SelectArg的参数
	返回值
		返回沿sql命令执行的结果集列表中的第1个记录. 如果没有记录, 返回空的Param.
		操作失败返回null.
	*/
	public Param selectFirst(SelectArg arg)
	{
		return selectFirst(arg, false);
	}
	
	/**
	 * With returnNull true, an empty result and a failure both return null; with false, an empty
	 * result gives a new empty Param.
	 */
	public Param selectFirst(SelectArg arg, boolean returnNull)
	{
		final FaiList<Param> list = select(arg, returnNull);
		if (null != list)
		{
			final int len = list.size();
			if (0 == len)
				return (returnNull?null:new Param());
			return list.get(0);//第1个参数
		}
		return null;
	}
	
	/** 返回对应条件记录是否存在
	描述
		执行sql的select命令
		注意: 只支持一个参数的查询
	参数
		arg
			SelectArg的参数            
	返回值
		true
			对应条件的记录存在
		false
			对应条件的记录不存在
	*/
	public Boolean exist(SelectArg arg)
	{
		return exist(arg, false);
	}
	
	/** 返回对应条件记录是否存在
	描述
		执行sql的select命令
		注意: 只支持一个参数的查询
	参数
		arg
			SelectArg的参数            
	返回值
		true
			对应条件的记录存在
		false
			对应条件的记录不存在
	*/
	public Boolean exist(SelectArg arg, boolean usingLimit)
	{
		// usingLimit overwrites start and limit in the caller's own SelectArg, and those values
		// stay there after the call. Returns null when the query fails.
		if (usingLimit)
		{
			if(arg.searchArg == null) arg.searchArg = new SearchArg();
			arg.searchArg.start = 0;
			arg.searchArg.limit = 1;
		}
		final FaiList<Param> list = select(arg);
		if (null == list)
			return null;
		if (0 == list.size())
			return false;
		return true;
	}
	
	/** insert record into table
	描述
		执行sql的insert命令
	参数
		table
			表名
		data
			插入行数据
	返回值
		成功返回0
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int insert(String table, Param data)
	{
		// Null-valued entries in data are left out of the column list, so column defaults apply to
		// them.
		return doInsert(table, data, null, null);
	}

	/** insert record into table
	描述
		执行sql的insert命令, 返回操作记录条数.
	参数
		table
			表名
		data
			插入行数据.
		rowCount
			成功后的操作记录条数返回得这数. rowCound中可以为空对象, 但是这里作为引用, 即Ref<Integer>.
	返回值
		成功返回0
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int insert(String table, Param data, Ref<Integer> rowCount)
	{
		return doInsert(table, data, rowCount, null);
	}
	
	/**
	 *  批量插入
	 * @param table
	 * @param insertList
	 * @return
	 */
	public int batchInsert(String table,FaiList<Param> insertList)
	{
		// Passes setNullList true, so every entry of the caller's insertList is set to null once
		// it is added to the batch.
		return doBatchInsert(table,insertList,null,true);
	}
	
	
	
	/** insert record into backup table from table
	描述
		新建一个备份表并从原始表把指定备份数据导入.
	参数
		tableName
			原始表名
		bakTableName
			备份表名
		aid
			小游戏
		backupId
			备份的gameid，执行备份操作的小游戏
		start
			从第几个开始备份
		limit
			备份几个
	返回值
		成功返回0
		失败返回负数，错误代码值参见faierrno.h的定义。
	*/
	public int batchInsertBkp(String tableName,	String bakTableName, 
							int aid, String backupIdField,int backupId,
										Integer start, Integer limit,String otherWhereArgs)
	{
		// Reads the backup table's columns with show columns and copies rows of the source table
		// with the given aid. In the select list, the column named backupIdField is replaced by
		// the literal backupId. For example, columns "aid,gameId,name" with backupIdField "gameId"
		// and backupId 7 select "aid,7,name".
		int rt = -1;
		String sql = null;
		// 达到字段自动获取，自动识别备份字段，自动识别非备份字段，自动识别备份字段通过索引直接得到故不用
		FaiList<Param> list = getTableColumns(bakTableName);
		if (null != list && !list.isEmpty()) {
			// 生成字段
			StringBuilder sb = new StringBuilder(1024);
			int cnt = 0;
			for (Param param : list) {
				++cnt;
				String field = param.getString("Field");
				sb.append(field);

				if (cnt == list.size())
					break;
				sb.append(",");
			}
			//原始字段
			String bkpField = sb.toString();
			//从原始字段中获取备份字段的内容
			String newField = bkpField.replaceAll("(?<=^|,)" + Pattern.quote(backupIdField) + "(?=,|$)", backupId+"");
			// otherWhereArgs is appended as raw SQL right after the aid condition, so it must
			// begin with its own connector such as "and".
			otherWhereArgs = otherWhereArgs==null?"":otherWhereArgs;
			// The limit clause is added only when both start and limit are given.
			if(start!=null && limit!=null){
				sql = "insert into "+bakTableName+"("+bkpField+")"
						+ "select SQL_NO_CACHE "+newField+" from " + tableName + " where aid="+aid+" "+otherWhereArgs+" "
						+" limit "+start+","+limit;
			}
			else {
				sql =  "insert into "+bakTableName+"("+bkpField+")"
						+ "select  SQL_NO_CACHE "+newField+" from " + tableName + " where aid="+aid+" "+otherWhereArgs;
			}
			rt = executeUpdate(sql);
		}
		else {
			// -110 when the column lookup fails or returns no columns.
			rt = -110;//其它数据库错误
		}
		return rt;
	}
	
	
	/**
	 * 根据表名获得表字段信息
	 * @param name
	 * @return
	 */
	private FaiList<Param> getTableColumns(String name)
	{
		FaiList<Param> list = null;
		if(name==null) {
			return null;
		}
		list = executeQuery("show columns from "+name);
		return list;
	}
	

	/**
	 *  获得字段列表
	 * @param name
	 * @return
	 */
	public List<String> getTableColumnList(String name)
	{
		// Returns null for a null name or a failed query; otherwise the Field value of each
		// column, in table order.
		List<String> columnList = new ArrayList<String>();
		FaiList<Param> list = null;
		if(name==null) {
			return null;
		}
		list = executeQuery("show columns from "+name);
		if (list == null) {
			return null;
		}
		for(Param param:list) {
			String field = param.getString("Field");
			columnList.add(field);
		}
		return columnList;
	}
	
	/** insert record into backup table from table
	描述
		新建一个备份表并从原始表把指定备份数据导入.
	参数
		tableName
			原始表名
		bakTableName
			备份表名
		aid
			小游戏
		backupId
			备份的gameid，执行备份操作的小游戏
	返回值
		成功返回0
		失败返回负数，错误代码值参见faierrno.h的定义。
	*/
	public int batchInsertBkp(String tableName,	String bakTableName, 
			int aid, String backupIdField,int backupId)
	{
		// Copies every matching row, with no range and no extra condition.
		return batchInsertBkp(tableName, bakTableName, aid, backupIdField, backupId, null, null,null);
	}
	
	//成功insert record into table返回自增主键id
	public int insertReturnAutoId(String table, Param data, Ref<Integer> autoId)
	{
			// autoId is filled from the first generated key, read with getInt.
			return doInsert(table, data, null, autoId);
	}
	
	public int insertReturnAutoId(String table, Param data, Ref<Integer> rowCount, Ref<Integer> autoId)
	{
		return doInsert(table, data, rowCount, autoId);
	}
	
	//批量插入, 自增主键id存入queueIdList; setNullList为true时清空dataList里面的数据。
	public int batchInsertReturnIdList(final String tableName, FaiList<Param> dataList,
			FaiList<Integer> queueIdList,final boolean setNullList)
	{
		// queueIdList receives every generated key of the batch in the order the driver returns
		// them.
		return doBatchInsert(tableName, dataList, queueIdList, setNullList);
	}
	
	/** replace record into table
		描述
			start executing sql replace command.
			if exists, remove, then insert
		参数
			table
				table name
			data
				data vector
		返回值
			成功返回0.
			失败返回负数, 具体错误值参见faierrno.h的定义.
		*/
	public int replace(String table, Param data)
	{
		return doReplace(table, data, null, null);
	}
	
	public int replace(String table, Param data, Ref<Integer> refRowCount)
	{
		return doReplace(table, data, refRowCount, null);
	}
	
	public int replace(String table, Param data, Ref<Integer> refRowCount, Ref<Integer> refAutoId)
	{
		return doReplace(table, data, refRowCount, refAutoId);
	}

	/** update record of table
	描述
		执行sql的update命令
	参数
		table
			表名
		updater
			更新参数
		matcher
			匹配参数
	返回值
		成功返回0.
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int update(String table, ParamUpdater updater, ParamMatcher matcher)
	{
		return doUpdate(table, updater, matcher,null);
	}

	/** update record of table
	描述
		执行sql的update命令, 返回操作记录条数.
	参数
		table
			表名
		updater
			更新参数
		matcher
			匹配参数
		rowCount
			成功后的操作记录条数返回得这数. rowCound中可以为空对象, 但是这里作为引用, 即Ref<Integer>.
	返回值
		成功返回0.
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int update(String table, ParamUpdater updater, ParamMatcher matcher,
			Ref<Integer> rowCount)
	{
		return doUpdate(table, updater, matcher,rowCount);
	}
	
	public int update(String table, ParamUpdater updater, ParamMatcher matcher,
			Ref<Integer> rowCount,Ref<String> returnSql)
	{
		return doUpdate(table, updater, matcher,rowCount,returnSql);
	}

	/** delete record from table
	描述
		执行sql的delete命令.
	参数
		table
			表名
		matcher
			匹配参数.
	返回值
		成功返回0.
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int delete(String table, ParamMatcher matcher)
	{
		return doDelete(table, matcher, null);
	}

	/** delete record from table
	描述
		执行sql的delete命令, 返回操作记录条数.
	参数
		table
			表名
		matcher
			匹配参数
		rowCount
			成功后的操作记录条数返回得这数. rowCound中可以为空对象, 但是这里作为引用, 即Ref<Integer>.
	返回值
		成功返回0.
		失败返回负数, 具体错误值参见faierrno.h的定义.
	*/
	public int delete(String table, ParamMatcher matcher, Ref<Integer> rowCount)
	{
		return doDelete(table, matcher, rowCount, null);
	}

	public int delete(String table, ParamMatcher matcher, Ref<Integer> rowCount,
			Ref<String> returnSql)
	{
		return doDelete(table, matcher, rowCount, returnSql);
	}
	
	/**
	 * 执行SQL查询
	 * @param sql
	 * @return
	 */
	public FaiList<Param> executeQuery(String sql)
	{
		// The SQL is run as is with nothing bound, so it must not contain placeholders.
		PreparedStatement	stmt = prepareStatement(sql);
		return executeQuery(stmt,null);
	}
	

	/** 获取指定表的该aid下的最大id
	描述
		查询表中该aid下的最大id, 没有记录时返回0.
		
	参数
		aid
			应用id
		flow
			流水号
		table
			表名
	返回值
		返回该表该aid下的最大id,失败返回-1)
	**/
	public int getMaxTableIdByAid(final int aid,final int flow, final String table){
		// Returns -1 when the query fails. An empty result or a negative maximum becomes 0. flow
		// is only written into the error log.
		int maxId = -1;
		String sql = "select max(id) as id from "+table+" where aid = "+aid;
		FaiList<Param> maxIdList =  executeQuery(sql, false);
		if(maxIdList==null){
			Log.logErr(-1, "getMaxTableIdByAid err;aid=%d;flow=%d;table=%s;", aid,flow,table);
			return maxId;
		}
		if(!maxIdList.isEmpty()){
			//如果总的表id记录不为空,设置要查询的游戏记录id参数
			maxId = maxIdList.get(0).getInt("id", 0);
			if(maxId<0){
				maxId=0;
			}
			
		}else{
			maxId=0;
		}
		return maxId;
	}
	
	
	/**
	 * 执行SQL查询
	 * @param sql
	 * @return
	 */
	public FaiList<Param> executeQuery(final String sql, boolean returnNull)
	{
		final PreparedStatement stmt = prepareStatement(sql);
		return executeQuery(stmt, null,returnNull);
	}
	

	/**
	 * 执行SQL更新
	 * @param sql
	 * @return
	 */
	public int executeUpdate(final String sql)
	{
		final PreparedStatement stmt = prepareStatement(sql);
		return executeUpdate(stmt, null, null);
	}
	
	public int executeUpdate(final String sql,Ref<Integer> refRowCount)
	{
		final PreparedStatement stmt = prepareStatement(sql);
		return executeUpdate(stmt, refRowCount, null);
	}
	
	public int executeUpdate(final String sql,Ref<Integer> refRowCount, Ref<Integer> autoId)
	{
		PreparedStatement stmt = null;
		// Generated keys are requested only when the caller wants the auto id back.
		if (autoId != null) stmt = prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		else stmt = prepareStatement(sql);
		return executeUpdate(stmt, refRowCount, autoId);
	}
	
	public int executeUpdate(final PreparedStatement stmt,Ref<Integer> refRowCount, Ref<Integer> autoId)
	{
		return executeUpdate(stmt,refRowCount,autoId,null);
	}

	/**
	 * Returns 0 on success, -111 for a null statement, -110 when keys were asked for but none came
	 * back, and -112 for other SQL failures. The two MySQL codes below are mapped to -10 and -8 so
	 * callers can tell bad values and over-long data apart.
	 */
	public int executeUpdate(final PreparedStatement stmt,final Ref<Integer> refRowCount,
			final Ref<Integer> autoId, Ref<String> returnSql)
	{
		int rt = -110;
		// statusId marks this execution in the stat sourcer; it is registered as running before
		// the call and finished after it, on success or failure.
		final String statusId = daoStatSourcer.getStatusId();
		try
		{
			daoStatSourcer.statCallCnt();
			daoStatSourcer.statWriteCallCnt();
			if (stmt == null)
			{
				rt = -111;
				Log.logErr(rt, "stmt=null");
				return rt;
			}
			
			// The driver's toString is trimmed by getSql to the SQL text for stats and logs.
			String updSql = getSql(stmt.toString());
			daoStatSourcer.statRunningQueue(statusId,updSql);
			final long beg=System.currentTimeMillis();
			
			final int rowCount = stmt.executeUpdate();

			final long useTime=System.currentTimeMillis()-beg;
			daoStatSourcer.statFinMap(statusId);
			daoStatSourcer.statExecuteSlow(useTime,updSql,statusId);
			
			if (refRowCount != null) refRowCount.value = rowCount;
			if (returnSql != null) {
				final String sql = stmt.toString();
				// Keeps the text after the first ":" and skips the character after it, expecting a
				// "prefix: sql" form from toString.
				returnSql.value = sql.substring(sql.indexOf(":")+2);
			}

			if (autoId != null)
			{
				final ResultSet rs = stmt.getGeneratedKeys();
				try
				{
					// When no key comes back the update has already run and refRowCount is set,
					// yet -110 is returned.
					if (null == rs) return rt;
					if (!rs.next()) return rt;
					autoId.value = rs.getInt(1);
				}
				finally
				{
					if (rs != null) rs.close();
				}
				return 0;
			}
			return 0;
		}
		catch (SQLException exp)
		{
			rt = -112;
			m_sqlErrno = exp.getErrorCode();
			if (m_sqlErrno == 1366)
			{
				rt = -10;
			}
			else if (m_sqlErrno == 1406)
			{
				rt = -8;
			}
			final String sql=getSql(stmt.toString());
			Log.logErr(rt, exp, "errorCode=%s;sql=%s", m_sqlErrno,sql);
			
			daoStatSourcer.statExecuteExp(exp, sql);
			daoStatSourcer.statFinMap(statusId);
			
			return rt;
		}
		catch (Exception exp)
		{
			final String sql=getSql(stmt.toString());
			Log.logErr(rt, exp, "sql=%s", sql);
			
			daoStatSourcer.statExecuteExp(exp, sql);
			daoStatSourcer.statFinMap(statusId);
			return rt;
		}
		finally
		{
			// The statement is always closed here, so callers must not reuse it after any
			// executeUpdate overload.
			closeStmt(stmt);
		}
	}

	private Connection getConn()
	{
		return m_conn;
	}

	/**
	 * Only entries with non-null values become columns. For example, {a:1,b:null,c:2} yields "a,c"
	 * and "?,?", because b is skipped and the comma is added only when the entry is not last.
	 */
	private int doInsert(String table, Param data, Ref<Integer> refRowCount,
			Ref<Integer> refAutoId)
	{
		String fieldSql = "";
		String valueSql = "";
		Vector<Object> dataValueVec = new Vector<Object>();
		for(int i=0; i<data.size(); ++i)
		{
			Pair<String, Object> dataPair = data.get(i);
			String dataKey = dataPair.first;
			Object dataValue = dataPair.second;
			if (null != dataValue)
			{
				fieldSql += dataKey;
				valueSql += "?";
				dataValueVec.add(dataValue);
				if (i < data.size()-1)
				{
					fieldSql += ",";
					valueSql += ",";
				}
			}
		}
		// 末尾的值为null时去掉多余的逗号
		if (fieldSql.endsWith(","))
		{
			fieldSql = fieldSql.substring(0, fieldSql.length()-1);
			valueSql = valueSql.substring(0, valueSql.length()-1);
		}
		String sql = "insert "+table+"("+fieldSql+") values ("+valueSql+")";
		PreparedStatement stmt = null;
		if (refAutoId != null) stmt = prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		else stmt = prepareStatement(sql);
		// Values are bound from parameter 1 in the same order their columns were appended.
		int rt = setStmt(stmt, 1, dataValueVec, null);
		if (0 != rt)
		{
			closeStmt(stmt);
			return rt;
		}
		return executeUpdate(stmt, refRowCount, refAutoId);
	}

	
	/**
	 * Returns -1 for a null list and 0 for an empty one without touching the database. All rows
	 * share one statement whose columns are the union of keys across rows, in first-seen order.
	 */
	private int doBatchInsert(final String tableName, FaiList<Param> dataList,
			FaiList<Integer> queueIdList,final boolean setNullList)
	{
		if (dataList == null)
		{
			Log.logErr("dataList is null");
			return -1;
		}
		else if (dataList.size() == 0)
		{
			return 0;
		}
		// For rows {a:1} and {b:2} the list becomes [a,b], so every row binds two values. What
		// getObject returns for a missing key is bound; a null binds SQL NULL.
		FaiList<String> uniqueDataKeyList = new FaiList<String>();
		for (Param data : dataList)
		{
			for(int i=0; i<data.size(); ++i)
			{
				Pair<String, Object> dataPair = data.get(i);
				String dataKey = dataPair.first;
				if (!uniqueDataKeyList.contains(dataKey))
					uniqueDataKeyList.add(dataKey);
			}
		}
		String fieldSql = "";
		String valueSql = "";
		for (int i=0; i<uniqueDataKeyList.size(); ++i)
		{
			String dataKey = uniqueDataKeyList.get(i);
			fieldSql += dataKey;
			valueSql += "?";
			if (i < uniqueDataKeyList.size()-1)
			{
				fieldSql += ",";
				valueSql += ",";
			}
		}
		String sql = "insert "+tableName+"("+fieldSql+") values ("+valueSql+")";
		PreparedStatement stmt = null;
		if (queueIdList != null) {
			stmt = prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		}
		else {
			stmt = prepareStatement(sql);
		}
		for (int j=0; j<dataList.size(); ++j)
		{
			Param data = dataList.get(j);
			Vector<Object> dataValueVec = new Vector<Object>();
			for (int i=0; i<uniqueDataKeyList.size(); ++i)
			{
				String tmpDataKey = uniqueDataKeyList.get(i);
				Object addDataValue = data.getObject(tmpDataKey);
				dataValueVec.add(addDataValue);
			}
			int rt = setStmt(stmt, 1, dataValueVec, null);
			if (0 != rt)
			{
				closeStmt(stmt);
				return rt;
			}
			try {
				stmt.addBatch();
			}
			catch (Exception exp) {
				rt = -112;
				Log.logErr(rt, exp);
				return rt;
			}
			// Each row is released as soon as it is in the batch, so after a later failure
			// dataList already holds nulls for the rows before it.
			if (setNullList) {
				dataList.set(j, null);
			}
		}
		return executeBatch(stmt,queueIdList);
	}
	
	/**
	 * The SQL comes once from the updater and matcher, but each row binds the values of the union
	 * of its data keys in first-seen order. The placeholders in updater.getSql and matcher.getSql
	 * must therefore line up with that key order.
	 */
	public int doBatchUpdate(String table,final ParamUpdater updater, final ParamMatcher matcher, FaiList<Param> dataList,
			FaiList<Integer> queueIdList,final boolean setNullList)
	{
		if (dataList == null) {
			Log.logErr("dataList is null");
			return -1;
		}
		else if (dataList.size() ==0)
		{
			return 0;
		}
		String dataSql = updater.getSql();
		FaiList<String> uniqueDataKeyList = new FaiList<String>();
		for (Param data : dataList) {
			for(int i=0; i<data.size(); ++i) {
				Pair<String, Object> dataPair = data.get(i);
				String dataKey = dataPair.first;
				if (!uniqueDataKeyList.contains(dataKey))
					uniqueDataKeyList.add(dataKey);
			}
		}
		
		String sql = "update "+table+" set "+dataSql+" where "+matcher.getSql();
		PreparedStatement stmt = null;
		if (queueIdList != null) {
			stmt = prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		}
		else {
			stmt = prepareStatement(sql);
		}
		for (int j=0; j<dataList.size(); ++j)
		{
			Param data = dataList.get(j);
			Vector<Object> dataValueVec = new Vector<Object>();
			for (int i=0; i<uniqueDataKeyList.size(); ++i)
			{
				String tmpDataKey = uniqueDataKeyList.get(i);
				Object addDataValue = data.getObject(tmpDataKey);
				dataValueVec.add(addDataValue);
			}
			int rt = setStmt(stmt, 1, dataValueVec, null);
			if (0 != rt)
			{
				closeStmt(stmt);
				return rt;
			}
			try {
				stmt.addBatch();
			}
			catch (Exception exp) {
				rt = -112;
				Log.logErr(rt, exp);
				return rt;
			}
			if (setNullList) {
				dataList.set(j, null);
			}
		}
		return executeBatch(stmt,queueIdList);
	}
	
	
	/**
	 * Runs the batch and discards the per-row update counts. With queueIdList, every generated key
	 * is appended and 0 is returned only if at least one arrived, otherwise -110. SQL errors map
	 * to -112, -10 or -8 as in executeUpdate.
	 */
	private int executeBatch(final PreparedStatement stmt,final FaiList<Integer> queueIdList) {	
		int rt = -110;	
		final String statusId = daoStatSourcer.getStatusId();
		try
		{
			daoStatSourcer.statCallCnt();
			daoStatSourcer.statWriteCallCnt();
			if (stmt == null)
			{
				rt = -111;
				Log.logErr(rt, "stmt=null");
				return 0;
			}
			// The batch's toString is cut to 300 characters before trimming, to keep the stats and
			// log text short.
			final String batchSql=getSql(Str.cut(stmt.toString(), 300,""));
			daoStatSourcer.statRunningQueue(statusId,batchSql);
			
			final long beg=System.currentTimeMillis();
			
			stmt.executeBatch();
			
			final long useTime=System.currentTimeMillis()-beg;
			daoStatSourcer.statFinMap(statusId);
			daoStatSourcer.statExecuteSlow(useTime,batchSql,statusId);
				
			if (queueIdList != null) {
					
				final ResultSet rs = stmt.getGeneratedKeys();
				try
				{
					if (null == rs) return rt;
					while(rs.next()) {
						queueIdList.add(rs.getInt(1));
					}
					if(!queueIdList.isEmpty()) return 0;
					return rt;
				}
				finally
				{
					if (rs != null) rs.close();
				}
				
			}
			return 0;
		}
		catch (SQLException exp)
		{
			rt = -112;
			m_sqlErrno = exp.getErrorCode();
			if (m_sqlErrno == 1366)
			{
				rt = -10;
			}
			else if (m_sqlErrno == 1406)
			{
				rt = -8;
			}
			final String sql=getSql(Str.cut(stmt.toString(), 300,""));
			Log.logErr(rt, exp, "errorCode=%s;sql=%s", m_sqlErrno,sql);
			daoStatSourcer.statExecuteExp(exp, sql);
			daoStatSourcer.statFinMap(statusId);
			return rt;
		}
		catch (Exception exp)
		{
			final String sql=getSql(Str.cut(stmt.toString(), 300,""));
			Log.logErr(rt, exp, "sql=%s", sql);
			daoStatSourcer.statExecuteExp(exp, sql);
			daoStatSourcer.statFinMap(statusId);
			return rt;
		}
		finally
		{
			closeStmt(stmt);
		}
	}

	private int doUpdate(String table, final ParamUpdater updater, final ParamMatcher matcher,
			Ref<Integer> refRowCount)
	{
		return doUpdate(table,updater,matcher,refRowCount,null);
	}
	
	/**
	 * Rejects a null matcher with -110; an empty matcher is not checked here. Updater values are
	 * bound from index 1, and refStart receives the next index for the matcher. For example, two
	 * updater values give refStart 3, so the matcher binds from 3.
	 */
	private int doUpdate(String table, final ParamUpdater updater, final ParamMatcher matcher,
				Ref<Integer> refRowCount,Ref<String> returnSql)
	{
		int rt = -110;
		if (matcher == null)
		{
			SQLException exp = new SQLException("不允许无条件的update");
			Log.logErr(rt, exp, "match=null;");
			return rt;
		}
		String dataSql = updater.getSql();
		String sql = "update "+table+" set "+dataSql+" where "+matcher.getSql();
		PreparedStatement stmt = prepareStatement(sql);
		
		Ref<Integer> refStart = new Ref<Integer>();
		rt = updater.setStmt(stmt, 1, refStart);
		if (0 != rt)
		{
			closeStmt(stmt);
			return rt;
		}
		rt = matcher.setStmt(stmt, refStart.value, null);
		if (0 != rt)
		{
			closeStmt(stmt);
			return rt;
		}
		rt = this.executeUpdate(stmt, refRowCount, null, returnSql);
		if (0 != rt)
		{
			Log.logErr(rt, "sql=%s", sql);
		}
		return rt;
	}

	/**
	 * Same column building as doInsert, but issues MySQL "replace into", which deletes a row with
	 * a conflicting key before inserting.
	 */
	private int doReplace(String table, Param data, Ref<Integer> refRowCount,
			Ref<Integer> refAutoId)
	{
		String fieldSql = "";
		String valueSql = "";
		Vector<Object> dataValueVec = new Vector<Object>();
		for(int i=0; i<data.size(); ++i)
		{
			Pair<String, Object> dataPair = data.get(i);
			String dataKey = dataPair.first;
			Object dataValue = dataPair.second;
			if (null != dataValue)
			{
				fieldSql += dataKey;
				valueSql += "?";
				dataValueVec.add(dataValue);
				if (i < data.size()-1)
				{
					fieldSql += ",";
					valueSql += ",";
				}
			}
		}
		// 末尾的值为null时去掉多余的逗号
		if (fieldSql.endsWith(","))
		{
			fieldSql = fieldSql.substring(0, fieldSql.length()-1);
			valueSql = valueSql.substring(0, valueSql.length()-1);
		}
		String sql = "replace into "+table+"("+fieldSql+") values ("+valueSql+")";
		PreparedStatement stmt = null;
		if (refAutoId != null) stmt = prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		else stmt = prepareStatement(sql);
		int rt = setStmt(stmt, 1, dataValueVec, null);
		if (0 != rt)
		{
			closeStmt(stmt);
			return rt;
		}
		return executeUpdate(stmt, refRowCount, refAutoId);
	}
	
	/**
	 * Despite the name, this overload issues insert ... on duplicate key update through the
	 * updater variant of doReplace.
	 */
	public int replace(String table, Param data, ParamUpdater updater)
	{
		return doReplace(table, data, updater, null, null);
	}
	
	public int replace(String table, Param data, ParamUpdater updater, Ref<Integer> refAutoId)
	{
		return doReplace(table, data, updater, null, refAutoId);
	}
	
	/**
	 * Data values are bound first and updater values after them. For example, three non-null data
	 * entries make refStart 4, where the update clause's placeholders begin.
	 */
	private int doReplace(String table, Param data, ParamUpdater updater, 
			Ref<Integer> refRowCount, Ref<Integer> refAutoId)
	{
		String fieldSql = "";
		String valueSql = "";
		Vector<Object> dataValueVec = new Vector<Object>();
		
		for(int i=0; i<data.size(); ++i)
		{
			Pair<String, Object> dataPair = data.get(i);
			String dataKey = dataPair.first;
			Object dataValue = dataPair.second;
			if (null != dataValue)
			{
				fieldSql += dataKey;
				valueSql += "?";
				dataValueVec.add(dataValue);
				if (i < data.size()-1)
				{
					fieldSql += ",";
					valueSql += ",";
				}
			}
		}
		// 末尾的值为null时去掉多余的逗号
		if (fieldSql.endsWith(","))
		{
			fieldSql = fieldSql.substring(0, fieldSql.length()-1);
			valueSql = valueSql.substring(0, valueSql.length()-1);
		}
		String dataSql = updater.getSql();
		String sql = "insert into "+table+"("+fieldSql+") values ("+valueSql+") on duplicate key update "+dataSql;
		PreparedStatement stmt = null;
		if (refAutoId != null) {
			stmt = prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		}
		else {
			stmt = prepareStatement(sql);
		}
		Ref<Integer> refStart = new Ref<Integer>();
		int rt = setStmt(stmt, 1, dataValueVec, refStart);
		if (0 != rt)
		{
			closeStmt(stmt);
			return rt;
		}
		rt = updater.setStmt(stmt, refStart.value, null);
		if (0 != rt)
		{
			closeStmt(stmt);
			return rt;
		}
		return executeUpdate(stmt, refRowCount, refAutoId);
	}
	
	private int doDelete(String table, final ParamMatcher matcher, Ref<Integer> refRowCount)
	{
		return doDelete(table,matcher,refRowCount,null);
	}
	
	private int doDelete(String table, final ParamMatcher matcher, Ref<Integer> refRowCount
					,Ref<String> returnSql)
	{
		int rt = -110;
		// A null or empty matcher is refused so a delete can never run without a where clause.
		if (matcher == null || matcher.isEmpty())
		{
			SQLException exp = new SQLException("不允许无条件的delete");
			Log.logErr(rt, exp, "matcher=null;");
			return rt;
		}
		String sql = "delete from "+table+" where "+matcher.getSql();
		PreparedStatement stmt = prepareStatement(sql);
		rt = matcher.setStmt(stmt, 1, null);
		if (0 != rt)
		{
			closeStmt(stmt);
			return rt;
		}
		return this.executeUpdate(stmt, refRowCount,null,returnSql);
	}

	/**
	 * close prepared statement object
	 * @param stmt
	 */
	public static void closeStmt(PreparedStatement stmt)
	{
		//PreparedStatement要关闭，否则会造成错误。（数据库服务器的资源导致数据库服务器十分忙碌耗尽CPU）
		try
		{
			if (stmt != null)
				stmt.close();
		}
		catch (SQLException exp)
		{
			Log.logErr(-110, exp, "code="+exp.getErrorCode());
		}
		catch (Exception exp)
		{
			Log.logErr(-110, exp, null);
		}
	}

	/**
	 * return ResultSet of prepared statement
	 * @param stmt
	 * @return
	 */
	public FaiList<Param> executeQuery(PreparedStatement stmt, Ref<Integer> refRows)
	{
		return executeQuery(stmt,refRows,false);
	}

	/**
	 * Returns the rows, an empty list when none match, and null when stmt is null, conversion
	 * fails or any exception occurs. With refRows, a select FOUND_ROWS() on the same statement
	 * object fills the total; this needs SQL_CALC_FOUND_ROWS in the query.
	 */
	public FaiList<Param> executeQuery(final PreparedStatement stmt, final Ref<Integer> refRows, final boolean returnNull)
	{
		FaiList<Param> list = new FaiList<Param>();
		int rt = -110;
		final String statusId = daoStatSourcer.getStatusId();
		try
		{
			daoStatSourcer.statReadCallCnt();
			daoStatSourcer.statCallCnt();
			if (stmt == null)
			{
				Log.logErr("stmt=null");
				return null;
			}
			final String querySql=getSql(stmt.toString());
			daoStatSourcer.statRunningQueue(statusId, querySql);
			
			long beg=System.currentTimeMillis();
			
			final ResultSet rs = stmt.executeQuery();
			
			final long useTime=System.currentTimeMillis()-beg;
			daoStatSourcer.statFinMap(statusId);
			daoStatSourcer.statExecuteSlow(useTime, querySql,statusId);
			try
			{
				beg=System.currentTimeMillis();
				
				rt = convertRS2List(rs, list,returnNull);
				
				long end=System.currentTimeMillis();
				if (end-beg>=LOG_TIME) {
					Log.logStd("Dao convertRS2List %s ms;sql=%s;",
							(end-beg),
							querySql
							);
				}

				// A failed conversion discards any rows already added and returns null.
				if (rt != 0)
				{
					return null;
				}
				if (refRows != null)
				{
					final String sqlReturn = "select FOUND_ROWS()";
					
					beg=System.currentTimeMillis();
					
					final ResultSet rsReturn = stmt.executeQuery(sqlReturn);
					
					end=System.currentTimeMillis();
					if (end-beg>=LOG_TIME) {
						Log.logStd("Dao select FOUND_ROWS() executeQuery %s ms;sql=%s",
								(end-beg),
								stmt.toString()
								);
					}
					
					if (rsReturn != null && rsReturn.next())	refRows.value = rsReturn.getInt(1);
				}
			}
			finally
			{
				// The result set is closed here, before closeStmt runs in the outer finally.
				rs.close();
			}
			return list;
		}
		catch (SQLException exp)
		{
			m_sqlErrno = exp.getErrorCode();
			final String sql=getSql(stmt.toString());
			Log.logErr(rt, exp, "errorCode=%s;sql=%s", m_sqlErrno,sql);
			daoStatSourcer.statExecuteExp(exp, sql);
			daoStatSourcer.statFinMap(statusId);
			return null;
		}
		catch (Exception exp)
		{
			final String sql=getSql(stmt.toString());
			Log.logErr(rt, exp, "sql=%s", sql);
			daoStatSourcer.statExecuteExp(exp, sql);
			daoStatSourcer.statFinMap(statusId);
			return null;
		}
		finally
		{
			closeStmt(stmt);
		}
	}

	/**
	 * Returns null when SelectArg cannot build SQL or matcher binding fails. Matcher values are
	 * bound from index 1, because the select has no earlier placeholders.
	 */
	private PreparedStatement getSelectStmt( SelectArg arg)
	{
		String sql = arg.getSql();
		if (sql == null || sql.isEmpty()) return null;
		PreparedStatement stmt = prepareStatement(sql);
		if (arg.searchArg != null && arg.searchArg.matcher != null)
		{
			int rt = arg.searchArg.matcher.setStmt(stmt, 1,null);
			if (0 != rt)
			{
				closeStmt(stmt);
				return null;
			}
		}
		return stmt;
	}
	
	/**
	 * Turns each row into a Param keyed by column label, so SQL aliases become keys. Returns 0, or
	 * -110 if reading fails; rows added before the failure stay in list.
	 */
	private static int convertRS2List(final ResultSet rs, FaiList<Param> list,final boolean returnNull)
	{
		int rt = -110;
		try
		{
			final ResultSetMetaData rsm = rs.getMetaData();
			final int colNum = rsm.getColumnCount();
			while (rs.next())
			{
				Param param = new Param();
				for (int i=1; i<=colNum; ++i)
				{
					final int type = rsm.getColumnType(i);
					final Object obj = rs.getObject(i);
					// With returnNull, a SQL NULL becomes a typed Null marker: CALENDAR for time
					// types, OBJECT otherwise. That lets callers tell a null column from an absent
					// key.
					if (obj == null&&returnNull) {
						switch (type) {
						case Types.TIMESTAMP:
						case Types.TIME:
						case Types.DATE:
							param.setObject(rsm.getColumnLabel(i), new Null(Var.Type.CALENDAR));
							break;
						default:
							param.setObject(rsm.getColumnLabel(i), new Null(Var.Type.OBJECT));
							break;
						}
						
					}
					else {
						switch (type)
						{
						case Types.TIMESTAMP:
							param.setCalendar(rsm.getColumnLabel(i),
									Parser.parseCalendar((Timestamp)obj));
							break;
						case Types.DATE:
							param.setCalendar(rsm.getColumnLabel(i),
									Parser.parseCalendar((Date)obj));
							break;
						case Types.TIME:
							param.setCalendar(rsm.getColumnLabel(i),
									Parser.parseCalendar((java.sql.Time)obj));
							break;
						case Types.BINARY:
						case Types.LONGVARBINARY:
						case Types.VARBINARY:
							// A null binary value adds no key. A non-null one is wrapped, so the
							// Param's buffer shares the driver's array.
							byte[] bytes = (byte[])obj;
							if(bytes!=null){
								ByteBuffer buf = ByteBuffer.wrap(bytes);
								param.setBuffer(rsm.getColumnLabel(i), buf);
							}
							break;
						case Types.DECIMAL: {
							// DECIMAL values are stored as double, so digits beyond double
							// precision are lost; a null decimal adds no key.
							BigDecimal decimal = (BigDecimal)obj;
							if(decimal!=null)
							param.setDouble(rsm.getColumnLabel(i), decimal.doubleValue());
							break;
							}
						default:
							param.setObject(rsm.getColumnLabel(i), obj);
							break;
						}
					}
				}
				list.add(param);
			}
			return 0;
		}
		catch (SQLException exp)
		{
			Log.logErr(rt, exp, "code="+exp.getErrorCode());
		}
		catch (Exception exp)
		{
			Log.logErr(rt, exp, null);
		}
		return rt;
	}

	/**
	 * Calls close when the object is collected. super.finalize still runs if close throws.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			close();
		}
		finally
		{
			super.finalize();
		}
	}
	
	/**
	 * Keeps everything after the first ": " in a statement's toString, for example "prefix: select
	 * 1" becomes "select 1". Without ": ", indexOf gives -1 and only the first character is
	 * dropped.
	 */
	public String getSql(String sql){
		if(Str.isEmpty(sql)){
			return sql;
		}
		return sql.substring(sql.indexOf(": ")+2, sql.length());
	}

	/**
	 * Reports the mode last requested, not the connection's current setting.
	 */
	public boolean isAutoCommit() {
		return m_autoCommit;
	}
}
