/*
 * Runs as a never-ending polling service that pushes blf state changes from a switch database to
 * an external script. main reads the database settings and a pbx domain from a properties file,
 * then opens a single static JDBC connection that all methods share. Once a second it selects each
 * blf whose computed state differs from its stored last state. For each one it runs a script with
 * the blf address and the new state, then stores that new state so the same change is not picked
 * up again. Whenever the connection check fails, main closes and reopens the connection, waiting
 * five seconds between tries.
 */
package obdavio;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ocblf
{
	/**
	 * The log4j configuration is loaded at the start of main.
	 */
	final static Logger log = Logger.getLogger(ocblf.class.getSimpleName());
	private static String ocstatusversion = "1.0.0.3";
	/**
	 * This one connection is shared by the polling loop and updateblfstate. It is replaced
	 * whenever isDbConnected fails.
	 */
	private static Connection switchconn = null;
	private static String jdbcDriver = "";
	private static String jdbcUrl = "";
	private static String jdbcUser = "";
	private static String jdbcPassword = "";
	static String _globalurl = "http://#ip/fcgi/do?action=DisplayText&text=#text";
	private static String pbxdomain = "";
	/**
	 * Any missing key becomes an empty string rather than null, so later code can call isEmpty on
	 * it. The method returns true once the file has been opened and parsed, even if some keys were
	 * absent.
	 */
	private static boolean readConfig()
	{
		Properties prop = new Properties();
		InputStream input = null;
		boolean sucess = false;
		String fileName = "/etc/coraltelecom/callserver.manager.conf";
		try 
		{
 
			input = new FileInputStream(fileName);
			prop.load(input);
			jdbcDriver = (prop.getProperty("db.driver") != null ? prop.getProperty("db.driver") : "");
			jdbcUrl = (prop.getProperty("db.switchserverurl") != null ? prop.getProperty("db.switchserverurl") : "");
			jdbcUser = (prop.getProperty("db.switchserveruser") != null ? prop.getProperty("db.switchserveruser") : "");
			jdbcPassword = (prop.getProperty("db.switchserverpassword") != null ? prop.getProperty("db.switchserverpassword") : "");
			pbxdomain = (prop.getProperty("pbxdomain") != null ? prop.getProperty("pbxdomain") : "");
			sucess=true;
		}
		catch (IOException ex) 
		{
			log.error("Exception at loading read callserver.manager.conf:"+ex.getMessage());
		}
		finally
		{
			// The stream is closed in finally, so it is released whether or not load succeeded.
			if (input != null)
			{
				try 
				{
					input.close();
				}
				catch (IOException e) 
				{
					log.error("Exception at loading read callserver.manager.conf Error:"+e.getMessage());
				}
			}
		}
		return sucess;
	}
	/**
	 * This returns null instead of throwing when the driver class cannot be loaded or the
	 * connection is refused. The caller treats null as "not connected".
	 */
	private static Connection getSwitchdbConnection()
	{
		Connection conn = null;
		try
		{
			Class.forName(jdbcDriver);
			try
			{
				conn = DriverManager.getConnection(jdbcUrl,jdbcUser,jdbcPassword);
			}
			catch (SQLException e) 
			{
				log.error("Exception at Create SwitchdbConnection() Error:"+e.getMessage());
			}
		}
		catch (ClassNotFoundException e) 
		{
			log.error("Exception at Create DBClass  for SwitchdbConnection Error:"+e.getMessage());
		}
		return conn;
	}
	/**
	 * The connection counts as alive only if the trivial select returns at least one row. A null
	 * connection or any SQL error gives false, which sends main into its reconnect branch.
	 */
	private static boolean isDbConnected(Connection conn)
	{
		boolean isConnected = false;
		String qry="select 1 as count";
		PreparedStatement query=null;
		ResultSet rs=null;
		if(conn!=null)
		{
			try
			{
				query = conn.prepareStatement(qry);
				rs = query.executeQuery();
				while(rs.next())
				{
					isConnected = true;
				}
			}
			catch (SQLException e) 
			{
				log.error("SQLException at isDbconnected() :"+e.getMessage());
			}
			finally
			{
				try
				{
					if(query!=null)
						query.close();
					if(rs!=null)
						rs.close();
				}
				catch (Exception ex) 
				{
					log.error("SQLException at isDbconnected() :"+ex.getMessage());
				}
			}
		}
		else
			log.error("Exist due get NULL connection");
		return isConnected;
	}
	public static void main(String []args) 
	{
		System.out.println("version:"+ocstatusversion);
		PropertyConfigurator.configure("/etc/coraltele/logproperties/ocblf.properties");
		log.debug("OCBLFStatus started version :"+ ocstatusversion);
		
		String laststate="";
		String blfstate="";
		String qry="";
		String blf="";
		String opext="";
		String cmd="";
		PreparedStatement query=null;
		ResultSet rs=null;
		try
		{
			// If the config fails to load or pbxdomain is empty, main returns before the loop and
			// the process ends.
			if(!readConfig())
			{
				log.error("error : loading read callserver.manager.conf error. Service will be exited.");
				return;
			}
			
			if(pbxdomain.isEmpty())
			{
				log.error("error : pbxdomain is not defined in callserver.manager.conf. Service will be exited.");
				return;
			}
			// A null result here is not fatal: the loop's first check fails and goes straight to
			// the reconnect branch.
			switchconn = getSwitchdbConnection();
		}
		catch(Exception e)
		{
			log.error("Exception at main Error:"+e.getMessage());
		}
		
		// The loop never exits, so the service runs until the process is stopped from outside.
		while(true)
		{
			if(isDbConnected(switchconn))
			{
				try
				{
					// pick only the blf entries whose computed state differs from the last stored state
					qry="select * from (select distinct a.extension,a.blf,case when b.uuid is null and c.uuid is null then 'terminated' when c.uuid is not null then 'confirmed' when b.uuid is not null and c.uuid is null then 'ringing' end as blfstate, case when d.laststate is null then '-' else d.laststate end as laststate from pbx.v_ocblf a left join channels b on a.callqueue = b.application_data and b.application = 'callcenter' left join channels c on a.blf = c.dest left join pbx.t_ocblfstate d on a.blf = d.blf ) final where blfstate <> laststate";
					// In the query, a channel whose destination is the blf gives "confirmed". A
					// callcenter channel for the queue alone gives "ringing", and neither gives
					// "terminated". A blf with no stored row reads as "-", so it is always
					// returned once. For example, blf 201 with no stored row and no channels comes
					// back as terminated versus "-", and it gets inserted.
					query = switchconn.prepareStatement(qry);
					rs = query.executeQuery();
					while(rs.next())
					{
						opext = (rs.getString("extension")!=null?rs.getString("extension"):"");
						laststate = (rs.getString("laststate")!=null?rs.getString("laststate"):"");
						blfstate = (rs.getString("blfstate")!=null?rs.getString("blfstate"):"");
						blf = (rs.getString("blf")!=null?rs.getString("blf"):"");
						// This string is built only for the debug log; the real call uses the
						// argument array below.
						cmd="/etc/coraltele/confblffinal.pl "+blf+"@"+pbxdomain +" "+ blfstate;
						
						log.debug("process command for blf status for operator:"+opext+" command:"+cmd);
						
						// Passing an array hands each value to the process as one argument,
						// without splitting on whitespace.
						String[] cmdargs = { "/etc/coraltele/confblffinal.pl", blf+"@"+pbxdomain, blfstate };
						// This blocks until the script exits, so rows are handled one at a time.
						// Because executecommand reports no result, the state is stored below
						// whatever the script's outcome.
						executecommand(cmdargs);
						
						updateblfstate(laststate,blf,blfstate);
					}	
				}
				catch (SQLException e) 
				{
					log.error("Exception at ocblf fetching blfstatus Error:"+e.getMessage());
				}
				finally
				{
					try
					{
						if(query!=null)
							query.close();
						if(rs!=null)
							rs.close();
					}
					catch (Exception ex) 
					{
						log.error("Exception at ocblf fetching blfstatus Error:"+ex.getMessage());
					}
				}
			 
				try
				{
					// The one-second poll interval applies only after a successful connection
					// check.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					log.error("current thread InterruptedException :"+e.getMessage());
				}
				catch (Exception e)
				{
					log.error("Exception at while ocblf : "+e.getMessage());
				}
			}
			else 
			{
				log.debug("database not connected");
				try
				{
					// A non-null connection obtained here is checked by isDbConnected on the next
					// pass before any query runs; the one that failed the check is closed first.
					if(switchconn!=null)
						switchconn.close();
					switchconn = getSwitchdbConnection();
					if(switchconn==null)
						log.debug("switch database still not connected ... Trying to connected");
					else
						log.debug("switch database connected ... waiting to connected");
					// Reconnect attempts are spaced five seconds apart.
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
					log.error("switchdb thread InterruptedException :"+e.getMessage());
				}
				catch (Exception e)
				{
					log.error("switchdb thread Exception at isDbConnected() :"+e.getMessage());
				}
			}
		}
	}

	/**
	 * Runs the CLI with -x and the given command, waits for it to exit, and joins every stdout
	 * line with no separator. It returns an empty string if either step throws.
	 */
	private static String getswitchIPinfo(String cmd)
	{
		String rtrval = "";
		String str="",pstr="";
		try 
		{
			String[] clicommand = { "fs_cli", "-x", cmd };

			Process p = Runtime.getRuntime().exec(clicommand);
			p.waitFor();
			BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((str = outbuf.readLine()) != null)
			{
				pstr += str;
			}
			rtrval = pstr;
		} 
		catch (IOException e)
		{
			log.error("Exception at ocblf at getswitchIPinfo error:"+e.getMessage());
		} catch (InterruptedException e)
		{
			log.error("Exception at ocblf at getswitchIPinfo error:"+e.getMessage());
		}
		return rtrval;
	}
	/**
	 * Runtime.exec splits this single string on whitespace into the program and its arguments.
	 * Errors go to stdout, not to the log.
	 */
	private static void executecommand(String command)
	{
		try
		{
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
		} 
		catch (InterruptedException ie) 
		{
			System.out.println("InterruptedException to executecommand for creating rec directory error:"+ie.getMessage());

		} 
		catch (Exception ii)
		{
			System.out.println("Exception to executecommand for creating rec directory error:"+ii.getMessage());
		}
	}
	/**
	 * The array form runs the program with these exact arguments. Errors are printed to stdout.
	 */
	private static void executecommand(String[] command)
	{
		try
		{
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
		} 
		catch (InterruptedException ie) 
		{
			System.out.println("InterruptedException to executecommand error:"+ie.getMessage());
		} 
		catch (Exception ii)
		{
			System.out.println("Exception to executecommand error:"+ii.getMessage());
		}
	}
	/**
	 * Both statements bind the new state first and the blf second, so one pair of setString calls
	 * serves either branch. If the write fails, the stored state still differs, so the next poll
	 * returns the blf again and reruns the script.
	 */
	private static void updateblfstate(String laststate,String blf,String blfstate)
	{
		PreparedStatement query=null;
		ResultSet rs=null;
		String qry="";
		try
		{
			// "-" means no stored state yet, so a new row is inserted
			if(laststate.equalsIgnoreCase("-"))
				qry="insert into pbx.t_ocblfstate(laststate,blf)values(?,?)";
			else
				qry="update pbx.t_ocblfstate set laststate=? where blf=?";
			query = switchconn.prepareStatement(qry);
			query.setString(1, blfstate);
			query.setString(2, blf);
			query.executeUpdate();
		}
		catch (SQLException e) 
		{
			log.error("Exception at ocblf updating blfstatus Error:"+e.getMessage());
		}
		finally
		{
			try
			{
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			}
			catch (Exception ex) 
			{
				log.error("Exception at ocblf updating blfstatus Error:"+ex.getMessage());
			}
		}
	}
}
