/*
 * Polls several databases for pending notification records and emails them over SMTP with SSL,
 * then writes back a sent flag or a try count. main reads two properties files into static fields,
 * opens three JDBC connections, loads a greeting, body, subject and signature template for each of
 * five mail kinds from pbx.m_conferenceremailtext, reads the age window and retry cap, and starts
 * five endless worker threads. Each worker probes its connection and reopens it until the probe
 * passes, selects unsent rows no older than noofOldDay days, fills ##-placeholders in the
 * templates, hands the message to emailSendutility and updates the row. The connections, templates
 * and config values are static fields shared by all workers, which read them and may replace a
 * connection that failed its probe.
 */
package obdavio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Every member except the instance method sendMail is static, so all configuration, templates and
 * connections live in class fields that every worker thread reads and writes.
 */
public class utilityEmailServer {
	
	/**
	 * Named after the simple class name; its appenders and levels come from the properties file
	 * main passes to PropertyConfigurator before any worker starts.
	 */
	static final Logger log=Logger.getLogger(utilityEmailServer.class.getSimpleName());
	
	/**Store database fixed Data for mail LIKE SUBJECT,BODY*/
	
	private static String vmGreeting="";
	private static String faxGreeting="";
	private static  String billingGreeting="";
	private static  String codeblueGreeting="";
	private static  String confGreeting="";
	
	/**
	 * Bodies, like the greetings above and the subjects and signatures below, are overwritten by
	 * the getconfig* method of their kind from the row whose type is vm, fax, billing, codeblue or
	 * conf; a set stays empty when no such row exists or its query fails.
	 */
	private static  String vmemailbody="";
	private static String faxmailbody="";
	private static String billingmailbody="";
	private static String codebluemailbody="";
	private static String confmailbody="";
	
	/**
	 * vmsubject and faxsubject are used only by initiatemail; initiatvmAndFaxmail takes the
	 * subject from each emaildetails row, and initiateconfeMail uses confsubject without any
	 * substitution.
	 */
	private static String vmsubject="";
	private static String faxsubject="";
	private static String billingsubject="";
	private static String codebluesubject="";
	private static String confsubject="";
	
	private static String vmemailsignature="";
	private static  String faxemailsignature="";
	private static  String billingemailsignature="";
	private static  String confsignature="";
	private static  String codebluesignature="";
	
	/**
	 * Printed twice to standard output and logged once at startup.
	 */
	private static String uesversion="2.0.0.23";
	
	/**
	 * Filled by readConfig; the one driver class named here is loaded before each of the three
	 * connections is opened, and jdbcUser/jdbcPassword serve both the switch and the billing
	 * connection.
	 */
	private static String jdbcDriver="";
	private static String jdbcUrl ="";
	private static String jdbcUser="";
	private static String jdbcPassword="";
	/**
	 * The only field here without an initializer: it stays null until mailConfig sets it, so the
	 * billing connection can only be opened after mailConfig has run, as main does.
	 */
	private static String billingjdbcurl;
	private static  String coralappsUser="";
	private static  String coralappsPwd="";
	private static  String coralappUrl="";
	/**
	 * Created once in main and reassigned by whichever worker finds its probe failing; a failed
	 * open leaves the field null, which isDbConnected reports as not connected, so that worker
	 * keeps retrying.
	 */
	private static Connection switchConn = null;
	private static Connection coralappsConn = null;
	private static Connection billingJDBCConn = null;
	
	/**
	 * SMTP settings from mailConfig, each an empty string when its key is missing; _mailauth is
	 * passed through unchanged as the mail.smtp.auth property text.
	 */
	private static String _mailhost;
	private static String _mailport;
	private static String _mailusername;
	private static String _mailpassword;
	private static String _mailauth;
	/**
	 * Age window in days and retry cap, read from pbx.m_systemconfigs in main; a zero value or an
	 * empty table leaves 1, so each query window covers at least one day and each CDR row gets at
	 * least one try.
	 */
	private static int noofOldDay=0;
	private static int maxTry=0;
	/**
	 * Extension and DID of the vmacs extension, overwritten by getExt_Didvmacs right before each
	 * voicemail body is finished and then substituted for ##ext and ##did.
	 */
	private static String ext="";
	private static String did="";
	/**
	 * Poll interval in seconds as text, default 60; each worker parses it with Long.parseLong
	 * before every sleep and multiplies by 1000, so 60 gives a 60000 ms pause.
	 */
	private static String emailserver_timer="";
	/**
	 * When true, voicemail and fax rows are read from unqualified tables on the billing connection
	 * with addresses looked up per row over the switch connection, and billing report rows are
	 * read and updated over the switch connection.
	 */
	private static boolean faxonbilling=false;
	 
	/**
	 * Loads the SMTP settings and the billing JDBC URL from the manager config file. Returns true
	 * once the file has been read, even if every key was missing; an unreadable or absent file
	 * logs the error and returns false, which makes main return before opening any connection.
	 */
	private static boolean  mailConfig()
	{
		Properties prop=new Properties();
		InputStream input=null;
		boolean sucess=false;
		String fileName="/etc/coraltelecom/callserver.manager.conf";
		try {
			input=new FileInputStream(fileName);
			prop.load(input);
			
			_mailhost=prop.getProperty("mail.server")!=null?prop.getProperty("mail.server"):"";
			_mailport=prop.getProperty("mail.port")!=null?prop.getProperty("mail.port"):"";
			_mailusername=prop.getProperty("mail.username")!=null?prop.getProperty("mail.username"):"";
			_mailpassword=prop.getProperty("mail.password")!=null?prop.getProperty("mail.password"):"";
			_mailauth=prop.getProperty("mail.smtpauth")!=null?prop.getProperty("mail.smtpauth"):"";
			billingjdbcurl=prop.getProperty("billing.jdbc.url")!=null?prop.getProperty("billing.jdbc.url"):"";
			
			// Reached only when the file opened and parsed; the per-key defaults mean missing keys
			// never change the result.
			sucess=true;
		} catch (IOException ex) {
			log.error("Exception at loading mailConfig Error:"+ex.getMessage());
		}finally
		{
			// The stream is closed on both paths; a close failure is logged without changing the
			// result.
			if(input!=null)
				{
				try {
					input.close();
				} catch (IOException e) {
					log.error("Exception at loading mailConfig Error:"+e.getMessage());
				}
				}
		}
		return sucess;
	}
	
	/**
	 * Loads the JDBC settings for the switch and third databases, the poll interval and the
	 * faxonbilling flag from the app config file. Same contract as mailConfig: true after a
	 * successful load, false after an IOException, and main runs this one first.
	 */
	private static boolean readConfig()
	{
		Properties prop=new Properties();
		InputStream input=null;
		boolean sucess=false;
		String fileName="/etc/coraltele/conf/app.config";
		try {
			input=new FileInputStream(fileName);
			prop.load(input);
			jdbcDriver=prop.getProperty("jdbcdriver")!=null?prop.getProperty("jdbcdriver"):"";
			jdbcUrl=prop.getProperty("jdbcUrl")!=null?prop.getProperty("jdbcUrl"):"";
			jdbcUser=prop.getProperty("jdbcuser")!=null?prop.getProperty("jdbcuser"):"";
			jdbcPassword=prop.getProperty("jdbcpassword")!=null?prop.getProperty("jdbcpassword"):"";
			coralappsPwd=prop.getProperty("coralappspassword")!=null?prop.getProperty("coralappspassword"):"";
			coralappUrl=prop.getProperty("coralappsurl")!=null?prop.getProperty("coralappsurl"):"";
			coralappsUser=prop.getProperty("coralappsuser")!=null?prop.getProperty("coralappsuser"):"";
			// A missing key gives "60"; a present but non-numeric value passes here and fails
			// later at Integer.parseInt in main.
			emailserver_timer=prop.getProperty("emailserver_timer_s")!=null?prop.getProperty("emailserver_timer_s"):"60";
			
			if(emailserver_timer==null)
				emailserver_timer="60";
			
			
			// Only the text true in any letter case enables it: "TRUE" does, "yes" or "1" do not,
			// and a missing key gives false.
			faxonbilling=prop.getProperty("faxonbilling")==null?false:prop.getProperty("faxonbilling").equalsIgnoreCase("true");
					
			sucess=true;
		} catch (IOException ex) {
			log.error("Exception at loading config Error:"+ex.getMessage());
		}finally
		{
			if(input!=null)
				{
				try {
					input.close();
				} catch (IOException e) {
					log.error("Exception at loading config Error:"+e.getMessage());
				}
				}
		}
		return sucess;
	}
	
	/**
	 * Opens the billing database with billingjdbcurl and the switch credentials. Returns null,
	 * after logging, if the driver class cannot be loaded or the connection fails, so callers must
	 * treat null as not connected.
	 */
	private static Connection getBillinJdbcConnection()
	{
		Connection conn=null;
		try {
			Class.forName(jdbcDriver);
			try {
				conn=DriverManager.getConnection(billingjdbcurl,jdbcUser,jdbcPassword);
			} catch (SQLException e) {
				log.error("Exception at Create getBillinJdbcConnection() Error:"+e.getMessage());
			}
		} catch (ClassNotFoundException e) {
			log.error("Exception at Create DBClass for getBillinJdbcConnection Error:"+e.getMessage());
		}
		return conn;
	}
	
	/**
	 * Same pattern as the billing opener but with jdbcUrl; main passes its result to every
	 * getconfig* call, and the workers replace it whenever a probe fails.
	 */
	private static Connection getSwitchdbConnection()
	{
		Connection conn=null;
		try
		{
			Class.forName(jdbcDriver);
			try {
				conn=DriverManager.getConnection(jdbcUrl,jdbcUser,jdbcPassword);
			} catch (SQLException e) {
				log.error("Exception at Create SwitchdbConnection() Error:"+e.getMessage());
			}
		} catch (ClassNotFoundException e) {
			log.error("Exception at Create DBClass for SwitchdbConnection Error:"+e.getMessage());
		}
		return conn;
	}
	
	/**
	 * Uses its own URL, user and password but the shared driver class; only processingCDRMail
	 * probes and reopens this connection, and it requires the probe to pass before processing
	 * anything.
	 */
	private static Connection getCoralappsdbConnection()
	{
		Connection conn=null;
		try {
			Class.forName(jdbcDriver);
			try {
				conn=DriverManager.getConnection(coralappUrl,coralappsUser,coralappsPwd);
			} catch (SQLException e) {
				log.error("Exception at Create CoralappsdbConnection() Error:"+e.getMessage());
			}
		} catch (ClassNotFoundException e) {
			log.error("Exception at Create DBClass for CoralappsdbConnection Error:"+e.getMessage());
		}
		return conn;
	}
	
	/**
	 * True only when "select 1" returns at least one row. A null connection or an SQL error gives
	 * false.
	 */
	private static boolean isDbConnected(Connection conn)
	{
		
		   boolean isConnected=false;
		   String qry="select 1 as count";
		   PreparedStatement query =null;
		   ResultSet rs=null;
		   if(conn==null)
			   return isConnected;
		   try {
		      query=conn.prepareStatement(qry);
		      rs=query.executeQuery();
		      // Any returned row marks success; the single-row query makes the loop run at most
		      // once.
		      while(rs.next())
		    	  isConnected=true;
		   } catch (SQLException e)
		   {
		      log.error("Exception at isdbconnected() :"+e.getMessage());
		   }finally
		   {
		      try {
		         if(query!=null)
		            query.close();
		         if(rs!=null)
		            rs.close();
		      } catch (Exception e) {
		         log.error("Exception at isdbconnected() :"+e.getMessage());
		      }
		   }
		   return isConnected;
	}
	
	/**
	 * Loads the conference template set. Expects an open connection; only SQLException is caught
	 * and turned into false. With several rows the last one read wins, and with none the fields
	 * keep their current values yet the method still returns true.
	 */
	private static boolean getconfigconf(Connection switchConn)
	{	
		boolean isSucess=false;
		PreparedStatement query=null;
		ResultSet rs=null;
		String qry="";
		
		try {
		
			qry="select emailbody,subject,emailgreeting,emailsignature from pbx.m_conferenceremailtext where type='conf'";
			query=switchConn.prepareStatement(qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				 confGreeting=rs.getString("emailgreeting")!=null?rs.getString("emailgreeting"):"";
            	  confmailbody=rs.getString("emailbody")!=null?rs.getString("emailbody"):"";
            	  confsubject=rs.getString("subject")!=null?rs.getString("subject"):"";
            	  confsignature=rs.getString("emailsignature")!=null?rs.getString("emailsignature"):"";
			}
			
			isSucess=true;			
			log.debug("Configure confGreeting:"+confGreeting+",confEmailbody:"+confmailbody+",confSubject:"+confsubject+",confEmailsignature:"+confsignature);
		}
		catch (SQLException se) {
			log.error("Exception at getconfigConf error:"+se.getMessage());
		}
		finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e) {
				log.error("Exception at getconfigConf error:"+e.getMessage());
			}
		}
		
		return isSucess;
	}
	
	/**
	 * Same contract as getconfigconf for rows of type codeblue; the four fields it fills feed
	 * initiateCodeBlueMail.
	 */
	private static boolean getconfigCodeblue(Connection switchConn)
	{	
		boolean isSucess=false;
		PreparedStatement query=null;
		ResultSet rs=null;
		String qry="";
		
		try {
		
			qry="select emailbody,subject,emailgreeting,emailsignature from pbx.m_conferenceremailtext where type='codeblue'";
			query=switchConn.prepareStatement(qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				 codeblueGreeting=rs.getString("emailgreeting")!=null?rs.getString("emailgreeting"):"";
            	  codebluemailbody=rs.getString("emailbody")!=null?rs.getString("emailbody"):"";
            	  codebluesubject=rs.getString("subject")!=null?rs.getString("subject"):"";
            	  codebluesignature=rs.getString("emailsignature")!=null?rs.getString("emailsignature"):"";
			}
			
			isSucess=true;
			
			log.debug("Configure codeblueGreeting:"+codeblueGreeting+",codeblueEmailbody:"+codebluemailbody+",codeblueSubject:"+codebluesubject+",codeblueEmailsignature:"+codebluesignature);
		}
		catch (SQLException se) {
			log.error("Exception at getconfigCodeblue error:"+se.getMessage());
		}
		finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e) {
				log.error("Exception at getconfigCodeblue error:"+e.getMessage());
			}
		}
		
		return isSucess;
	}
	
	/**
	 * Loads the vm template set, shared by the voicemail mails of processingCDRMail and the vm
	 * rows of processingvmAndfaxMail; zero rows still count as success.
	 */
	private static boolean getconfigVoicemail(Connection switchConn)
	{	
		boolean isSucess=false;
		PreparedStatement query=null;
		ResultSet rs=null;
		String qry="";
		
		try {
		
			qry="select emailbody,subject,emailgreeting,emailsignature from pbx.m_conferenceremailtext where type='vm'";
			query=switchConn.prepareStatement(qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				  vmGreeting=rs.getString("emailgreeting")!=null?rs.getString("emailgreeting"):"";
            	  vmemailbody=rs.getString("emailbody")!=null?rs.getString("emailbody"):"";
            	  vmsubject=rs.getString("subject")!=null?rs.getString("subject"):"";
            	  vmemailsignature=rs.getString("emailsignature")!=null?rs.getString("emailsignature"):"";
			}
			
			isSucess=true;
			
			log.debug("Configure vmGreeting:"+vmGreeting+",vmemailbody:"+vmemailbody+",vmsubject:"+vmsubject+",vmemailsignature:"+vmemailsignature);
		}
		catch (SQLException se) {
			log.error("Exception at getconfigVoicemail error:"+se.getMessage());
		}
		finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e) {
				log.error("Exception at getconfigVoicemail error:"+e.getMessage());
			}
		}
		
		return isSucess;
	}
	
	/**
	 * Loads the billing report template set used by initiatbillingemail; zero rows still count as
	 * success, and only SQLException gives false.
	 */
	private static boolean getconfigbilling(Connection switchConn)
	{	
		boolean isSucess=false;
		PreparedStatement query=null;
		ResultSet rs=null;
		String qry="";
		
		try {
		
			qry="select emailbody,subject,emailgreeting,emailsignature from pbx.m_conferenceremailtext where type='billing'";
			query=switchConn.prepareStatement(qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				 billingGreeting=rs.getString("emailgreeting")!=null?rs.getString("emailgreeting"):"";
            	 billingmailbody=rs.getString("emailbody")!=null?rs.getString("emailbody"):"";
            	 billingsubject=rs.getString("subject")!=null?rs.getString("subject"):"";
            	 billingemailsignature=rs.getString("emailsignature")!=null?rs.getString("emailsignature"):"";
			}
			
			isSucess=true;
			
			log.debug("Configure billingGreeting:"+billingGreeting+",billingmailbody:"+billingmailbody+",billingsubject:"+billingsubject+",billingemailsignature:"+billingemailsignature);
		}
		catch (SQLException se) {
			log.error("Exception at getconfigFax error:"+se.getMessage());
		}
		finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e) {
				log.error("Exception at getconfigFax error:"+e.getMessage());
			}
		}
		
		return isSucess;
	}
	
	/**
	 * Loads the fax template set; any mail type other than vm falls back to these fields in
	 * initiatemail and initiatvmAndFaxmail.
	 */
	private static boolean getconfigFax(Connection switchConn)
	{	
		boolean isSucess=false;
		PreparedStatement query=null;
		ResultSet rs=null;
		String qry="";
		
		try {
		
			qry="select emailbody,subject,emailgreeting,emailsignature from pbx.m_conferenceremailtext where type='fax'";
			query=switchConn.prepareStatement(qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				 faxGreeting=rs.getString("emailgreeting")!=null?rs.getString("emailgreeting"):"";
            	 faxmailbody=rs.getString("emailbody")!=null?rs.getString("emailbody"):"";
            	 faxsubject=rs.getString("subject")!=null?rs.getString("subject"):"";
            	faxemailsignature=rs.getString("emailsignature")!=null?rs.getString("emailsignature"):"";
			}

			log.debug("Configure faxGreeting:"+faxGreeting+",faxmailbody:"+faxmailbody+",faxsubject:"+faxsubject+",faxemailsignature:"+faxemailsignature);
			isSucess=true;
		}
		catch (SQLException se) {
			log.error("Exception at getconfigFax error:"+se.getMessage());
		}
		finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e) {
				log.error("Exception at getconfigFax error:"+e.getMessage());
			}
		}
		
		return isSucess;
	}
	
	/**
	 * Startup order matters: logging is configured first, readConfig must succeed before
	 * mailConfig, and mailConfig must set billingjdbcurl before the billing connection is opened.
	 * Template load failures are only logged, so workers still start with empty templates. main
	 * returns after starting the threads; they are non-daemon, so the process keeps running.
	 */
	public static void main(String[] args) {
		
		
		 System.out.print("version:"+uesversion);
		
		 
		 PropertyConfigurator.configure("/etc/coraltele/logproperties/emailserver.properties");
		 
		 log.debug("Email Server started version :"+uesversion);
		 System.out.println("version:"+uesversion);
		 
		PreparedStatement query=null;
		PreparedStatement extQuery=null;
		ResultSet rs=null;
		ResultSet extRs=null;
		String qry="";
		
		if(!readConfig())
		{
			log.error("read config error from app.config");
			return;
		}
		
		if(!mailConfig())
		{
			log.error("mailConfig error from manager.config");
			return;
		}
		
		// Integer.parseInt here is the first numeric use of the interval: "60" logs 60000, while a
		// non-numeric value throws and ends main before any connection or thread exists.
		log.debug("Email server default timer is (MS):"+((Integer.parseInt(emailserver_timer)*1000))+",faxonbilling:"+faxonbilling);
		
		// Any of these may be null if its database is down; each worker retries the connection it
		// needs later.
		switchConn=getSwitchdbConnection();
		coralappsConn=getCoralappsdbConnection();
		billingJDBCConn=getBillinJdbcConnection();
		
		// These calls run on switchConn as opened just above, before any worker has had a chance
		// to reopen it.
		if(!getconfigVoicemail(switchConn))
			log.error("voicemail configuration error");
		
		if(!getconfigFax(switchConn))
			log.error("fax configuration error");
		
		if(!getconfigbilling(switchConn))
			log.error("billing configuration error");
		
		if(!getconfigCodeblue(switchConn))
			log.error("loading codeblue configuration error");
		
		if(!getconfigconf(switchConn))
			log.error("loading conf configuration error");
		
		PreparedStatement configQuery=null;
		ResultSet configrs=null;
		
		try {
			
			// Last row wins if the table holds several. If this query throws, the checks below are
			// skipped and both fields stay 0, so maxTry 0 makes the CDR filters on nooftry below
			// the cap match no row with a non-negative count.
			qry="select noofoldday_email,maxtry_email from pbx.m_systemconfigs";
			configQuery=switchConn.prepareStatement(qry);
			configrs=configQuery.executeQuery();
			
			while(configrs.next())
			{
				noofOldDay=configrs.getInt("noofoldday_email");
				maxTry=configrs.getInt("maxtry_email");
			}
			
			// Example: noofoldday_email 0 becomes 1, so the emaildetails queries take rows created
			// from the previous calendar day onward.
			if(noofOldDay==0)
				noofOldDay=1;
			
			if(maxTry==0)
				maxTry=1;
		}
		catch (SQLException se) {
			log.error("Exception at fetching system config data error:"+se.getMessage());
		}
		finally
		{
			try {
				if(configQuery!=null)
					configQuery.close();
				if(configrs!=null)
					configrs.close();
			} catch (Exception e) {
				log.error("Exception at fetching system config data error:"+e.getMessage());
			}
		}
		
		// Five independent polling threads, one per mail source; they share the static connections
		// and templates and are never joined.
		Thread cdrMailThread=new Thread("processCDREmail")
		{
			public void run()
			{
				processingCDRMail();
			}
		};
		cdrMailThread.start();
		
		Thread billingMailThread=new Thread("processBillingEmail")
		{
			public void run()
			{
				processingbillingMail();
			}
		};
		billingMailThread.start();
		
		Thread codeblueMailThread=new Thread("codeblueEmail")
		{
			public void run()
			{
				processingcodeblueEmail();
			}
		};
		codeblueMailThread.start();
		
		Thread confMailThread=new Thread("conferenceEmail")
		{
			public void run()
			{
				processingconfEmail();
			}
		};
		confMailThread.start();
		
		Thread vmAndfaxMailThread=new Thread("processvmAndfaxEmail")
		{
			public void run()
			{
				processingvmAndfaxMail();
			}
		};
		vmAndfaxMailThread.start();
	}
	
	
	/**
	 * Polls pbx.emaildetails rows of type conf forever. A row is marked sent only after a
	 * successful send; a failed send leaves issent false, so it is retried every pass, with no try
	 * counter, until its creation date falls out of the noofOldDay window.
	 */
	private static void processingconfEmail()
	{
		PreparedStatement query=null;
		ResultSet rs=null;
		String emailbcc="",emailcc="",createdtime="",emailid="",participant="",qry="",fromuser="",touser="",path="",name="",accesscode="",password="",mailsubject="",cli="";
		int rowid=0;
		boolean switchdb=false,issent=false;
		
		while (true)
		{	
			log.debug("Check Email Processing for Conference Email");
			
			try {
				// Blocks this worker until the switch connection answers the probe, reopening it
				// and waiting 5 seconds per attempt; the replacement is stored in the shared
				// field, so the other workers use it too.
				while(!(switchdb=isDbConnected(switchConn)))
				{
					{
						try {					
							if(!switchdb)
							{	
								switchConn=getSwitchdbConnection();
								log.debug("switch database connected ... waiting to connected");
								Thread.sleep(5000);
						   }
						} catch (InterruptedException e) {
							log.error("current thread InterruptedException :"+e.getMessage());
						} 
						catch (Exception e) {
							log.error("exception at while switchdb() :"+e.getMessage());
						}
					}
				}
			} 
			catch (Exception e) {
				log.error("Exception in processingconfEmail==> connection database..");
			}
			
		try {
			
			// The window uses >=: with noofOldDay 2, rows created on the calendar day two days
			// back or later qualify.
			qry="select id,cli,emailid,emailbcc,emailcc,meetingdate,meetingfromtime,meetingtotime,attatchmentpath,attatchmentname,"
					+ "fromuser,touser,participant,accesscode,conferencepassword,mailsubject from pbx.emaildetails where issent=false and type='conf'"
					+ " and(createdtime::date >= (to_timestamp(extract(epoch from now() - interval '"+Integer.toString(noofOldDay)+" day'))):: date)";
				
			query=switchConn.prepareStatement(qry);
			log.debug("qry:"+qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				      rowid=rs.getInt("id");
				      cli=rs.getString("cli")!=null?rs.getString("cli"):"";
					  emailid=rs.getString("emailid")!=null?rs.getString("emailid"):"";
					  emailbcc=rs.getString("emailbcc")!=null?rs.getString("emailbcc"):"";
					  fromuser=rs.getString("fromuser")!=null?rs.getString("fromuser"):"";
					  emailcc=rs.getString("emailcc")!=null?rs.getString("emailcc"):"";
					  // Meeting date and times may be null; initiateconfeMail calls toString on
					  // them for new, reschedule and cancel subjects, where a null turns the send
					  // into a failure.
					  Date date=rs.getDate("meetingdate");
					  Time fromtime=rs.getTime("meetingfromtime");
					  Time totime=rs.getTime("meetingtotime");
					  path=rs.getString("attatchmentpath")!=null?rs.getString("attatchmentpath"):"";
					  name=rs.getString("attatchmentname")!=null?rs.getString("attatchmentname"):"";
					  touser=rs.getString("touser")!=null?rs.getString("touser"):"";
					  participant=rs.getString("participant")!=null?rs.getString("participant"):"";
					  accesscode=rs.getString("accesscode")!=null?rs.getString("accesscode"):"";
					  password=rs.getString("conferencepassword")!=null?rs.getString("conferencepassword"):"";
					  mailsubject=rs.getString("mailsubject")!=null?rs.getString("mailsubject"):"";
					  issent=initiateconfeMail(rowid,cli,emailid,emailbcc,emailcc,fromuser, touser,date,fromtime,totime,path,name,participant,accesscode,password,mailsubject);
					  
					  // The status is written over the same switch connection the row was read
					  // from.
					  if(issent)
						  updateConfMailStatus(switchConn,rowid,issent,"conf",fromuser);
			}
			
		} catch (Exception e) {
			log.error("Exception in processingconfEmail==> fetching record of emaildetails.. error:"+e.getMessage());
		}finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e1) {
				log.error("Exception in processingconfEmail==> fetching record of emaildetailshistory.. error:"+e1.getMessage());
			}
		}	
		
		
	try {
			// Sleeps emailserver_timer seconds after each pass, whether rows were found, sent or
			// the query failed.
			Thread.sleep((Long.parseLong(emailserver_timer))*1000);
		} catch (InterruptedException e) {
			log.error("processingconfEmail thread InterruptedException :"+e.getMessage());
		}
	}
	}
	
	/**
	 * Polls codeblue rows of pbx.emaildetails oldest first and emails each one; like the
	 * conference worker it marks a row only on success and otherwise retries it every pass until
	 * it ages out of the window.
	 */
	private static void processingcodeblueEmail()
	{
		PreparedStatement query=null;
		ResultSet rs=null;
		String type="",fromuser="",createdtime="",qry="",uuid="",fromusernum="",_emailid="";
		String location="",codetype="";
		int rowid=0;
		boolean switchdb=false,issent=false;
		
		while (true)
		{	
			// Cleared each pass so that nothing from the previous pass's last row is carried into
			// the next one.
			type="";fromuser="";createdtime="";uuid="";fromusernum="";
			location="";fromuser="";codetype="";
			rowid=0;
			issent=false;
			
			log.debug("Check Email Processing for CodeBlue Email");
			
			try {
				while(!(switchdb=isDbConnected(switchConn)))
				{
					log.debug("billing database not connected");
					{
						try {					
							if(!switchdb)
							{	
								switchConn=getSwitchdbConnection();
								log.debug("switch database connected ... waiting to connected");
								Thread.sleep(5000);
						   }
						} catch (InterruptedException e) {
							log.error("current thread InterruptedException :"+e.getMessage());
						} 
						catch (Exception e) {
							log.error("exception at while switchdb() :"+e.getMessage());
						}
					}
				}
			} 
			catch (Exception e) {
				log.error("Exception in processingcodeblueEmail==> connection database..");
			}
			
		try {
			// Ordered by createdtime so the oldest alerts go out first; the date window is the
			// same >= test as the conference query.
			qry="select createdtime,id, type,cli,codetype,emailid,cid_name,location,uuid from pbx.emaildetails where issent=false and type='codeblue' and (createdtime::date >= (to_timestamp(extract(epoch from now() - interval '"+Integer.toString(noofOldDay)+" day'))):: date) order by createdtime";
				
			query=switchConn.prepareStatement(qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				rowid=rs.getInt("id");
				type=rs.getString("type")!=null?rs.getString("type"):"";
			    createdtime=rs.getString("createdtime")!=null?rs.getString("createdtime"):"";
				uuid=rs.getString("uuid")!=null?rs.getString("uuid"):"";
			    fromuser=rs.getString("cli")!=null?rs.getString("cli"):"";
			    _emailid=rs.getString("emailid")!=null?rs.getString("emailid"):"";
			    fromusernum=rs.getString("cid_name")!=null?rs.getString("cid_name"):"";
			    location=rs.getString("location")!=null?rs.getString("location"):"";
			    codetype=rs.getString("codetype")!=null?rs.getString("codetype"):"";

				// cli becomes the caller and cid_name the caller name; the report file name, cc,
				// bcc and file path are passed as empty strings.
				issent=initiateCodeBlueMail(fromuser,fromusernum,location,_emailid,rowid,codetype,"","","","",type);
				
				if(issent)
					updateCodeblueMailStatus(switchConn,rowid, issent, type,"");
			}
			
		} catch (Exception e) {
			log.error("Exception in processingcodeblueEmail==> fetching record of billingmailhistory.. error:"+e.getMessage());
		}finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e1) {
				log.error("Exception in processingcodeblueEmail==> fetching record of billingmailhistory.. error:"+e1.getMessage());
			}
		}	
		
		try {
			Thread.sleep((Long.parseLong(emailserver_timer))*1000);
		} catch (InterruptedException e) {
			log.error("processingcodeblueEmail thread InterruptedException :"+e.getMessage());
		}
	}
	}
	
	/**
	 * Polls Billing.t_reportschedulehistory for generated reports not yet emailed and sends each
	 * report file as an attachment. Rows whose recipient is empty or whose file is missing are
	 * skipped without any update, so they are checked again every pass until they leave the
	 * window.
	 */
	private static void processingbillingMail()
	{
		PreparedStatement query=null;
		ResultSet rs=null;
		String reporttype="",reportname="",reportgroup="",reportfrom="";
		String reportto="",emailrecepient="",qry="",reportfilepath="",trigger_name="";
		int rowid=0;
		boolean billingdb=false,issent=false;
		String createdon="",customfilename="",emailcc="",emailbcc="";
		
		while (true)
		{	
			reporttype="";reportname="";reportgroup="";reportfrom="";reportto="";
			emailrecepient="";reportfilepath="";trigger_name="";rowid=0;issent=false;
			createdon="";customfilename="";emailcc="";emailbcc="";
			
			log.debug("Check Email Processing for Billing");
			
			try {
				// Probes the billing connection and reopens it, waiting 5 seconds per attempt,
				// until it answers.
				while(!(billingdb=isDbConnected(billingJDBCConn)))
				{
					log.debug("billing database not connected");
					{
						try {					
							if(!billingdb)
							{	
								billingJDBCConn=getBillinJdbcConnection();
								log.debug("billing database connected ... waiting to connected");
								Thread.sleep(5000);
						   }
						} catch (InterruptedException e) {
							log.error("current thread InterruptedException :"+e.getMessage());
						} 
						catch (Exception e) {
							log.error("exception at while switchdb() :"+e.getMessage());
						}
					}
				}
			} 
			catch (Exception e) {
				log.error("Exception in processingbillingMail==> connection database..");
			}
			
		try {
			// customfilename is the path with everything up to the last slash removed, so
			// /reports/daily/CDR.pdf gives CDR.pdf; createdon is formatted as YYYY-MM-DD for the
			// fallback file name.
			qry="select emailcc,emailbcc,id,regexp_replace(reportfilepath, '.+/', '') as customfilename,to_char(createdon::timestamp,'YYYY-MM-DD') as createdon,trigger_name,"
					+ "reporttype,reportname,reportgroup,reportfrom,reportto,emailrecepient,reportfilepath from Billing.t_reportschedulehistory where isemailsent=false"
					+ " and  (createdon::date >= (to_timestamp(extract(epoch from now() - interval '"+Integer.toString(noofOldDay)+" day'))):: date)";
			
			// With faxonbilling the report rows are read, and marked sent, over the switch
			// connection instead of the billing one.
			if(!faxonbilling)
				query=billingJDBCConn.prepareStatement(qry);
			else
				query=switchConn.prepareStatement(qry);
			
			log.debug("billing query:"+qry);
			rs=query.executeQuery();
			
			while(rs.next())
			{
				rowid=rs.getInt("id");
				reporttype=rs.getString("reporttype")!=null?rs.getString("reporttype"):"";
				reportname=rs.getString("reportname")!=null?rs.getString("reportname"):"";
				reportgroup=rs.getString("reportgroup")!=null?rs.getString("reportgroup"):"";
				reportfrom=rs.getString("reportfrom")!=null?rs.getString("reportfrom"):"";
				reportto=rs.getString("reportto")!=null?rs.getString("reportto"):"";
				emailrecepient=rs.getString("emailrecepient")!=null?rs.getString("emailrecepient"):"";
				reportfilepath=rs.getString("reportfilepath")!=null?rs.getString("reportfilepath"):"";
				trigger_name=rs.getString("trigger_name")!=null?rs.getString("trigger_name"):"";
				createdon=rs.getString("createdon")!=null?rs.getString("createdon"):"";
				customfilename=rs.getString("customfilename")!=null?rs.getString("customfilename"):"";
				emailcc=rs.getString("emailcc")!=null?rs.getString("emailcc"):"";
				emailbcc=rs.getString("emailbcc")!=null?rs.getString("emailbcc"):"";
				
				// The report file must exist on this host when the row is read; the attachment is
				// taken from this path.
				File file=new File(reportfilepath);
			
				if(!emailrecepient.isEmpty() && file.exists() ) 
					{
					 // Text after the last dot of the path, or empty when there is none.
					 String fileextension=FilenameUtils.getExtension(reportfilepath);
					 String fileName="";
					
					  // If customfilename already contains a dot plus the extension it is used
					  // trimmed, otherwise the extension is appended; CDR.pdf with extension pdf
					  // stays CDR.pdf. An empty customfilename gives reporttype, a hyphen,
					  // createdon and the extension.
					  if(!customfilename.isEmpty())
					  {
						  if(customfilename.contains("."+fileextension))
							   fileName=customfilename.trim();
						  else
							   fileName=customfilename.trim()+"."+fileextension;
					  }
					  else
						  fileName=reporttype+"-"+createdon+"."+fileextension;
					 
					issent=initiatbillingemail(reporttype,reportname,reportgroup,reportfrom, reportto,reportfilepath,emailrecepient,rowid,fileName,emailcc,emailbcc);
					
					// Marks the row over the same connection it was read from, chosen by
					// faxonbilling as for the query above.
					if(issent)
						updatebillingMailStatus(faxonbilling?switchConn:billingJDBCConn,rowid, issent, reporttype,trigger_name);
						
			     	}
			}
			
		} catch (Exception e) {
			log.error("Exception in processingbillingMail==> fetching record of billingmailhistory.. error:"+e.getMessage());
		}finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e1) {
				log.error("Exception in processingbillingMail==> fetching record of billingmailhistory.. error:"+e1.getMessage());
			}
		}	
		
		try {
			   Thread.sleep((Long.parseLong(emailserver_timer))*1000);
			} catch (InterruptedException e) {
				log.error("billing thread InterruptedException :"+e.getMessage());
			}
		}
	}
	
	 /**
	  * Polls vm and fax rows of pbx.emaildetails, a queue separate from the voicemail and
	  * fax-progress tables processingCDRMail reads, and sends each with the subject and address
	  * stored in the row. Success sets issent; failure leaves the row for the next pass until it
	  * ages out.
	  */
	 private static void processingvmAndfaxMail()
	 {
		 PreparedStatement query=null;
		 ResultSet rs=null;
		 String emailid="",uuid="",remarks="",fromuser="",touser="";
		 String attatchmentpath="",attatchmentname="",createdon="",qry="",mailsubject="",emailcc="",emailbcc="";
		 String type="",cli="";
		 boolean switchdb=false,issent=false;
		 int rowid=0;
		 
		 while (true)
		 	{	
			 emailid="";uuid="";remarks="";fromuser="";touser="";attatchmentpath="";
			 attatchmentname="";createdon="";type="";cli="";qry="";mailsubject="";emailcc="";emailbcc="";
				issent=false;
				rowid=0;
				log.debug("Check Email Processing for vm and fax");
		    
				
				 try
				 {
					 while(!(switchdb=isDbConnected(switchConn)) )
					 {
						 log.debug("switch database not connected");
						{
							try {					
								if(!switchdb)
								{	
									switchConn=getSwitchdbConnection();
									log.debug("switch database connected ... waiting to connected");
									Thread.sleep(5000);
							   }
							} catch (InterruptedException e) {
								log.error("current thread InterruptedException :"+e.getMessage());
							} 
							catch (Exception e) {
								log.error("exception at while switchdb() :"+e.getMessage());
							}
						}
					 }
				 }
				 catch(Exception e)
				 {
					 log.error("Exception in processingvmAndfaxMail==> connection database..");
				 }		
				
				try {
			
				// Same >= date window and no ordering, so rows go out in whatever order the
				// database returns them.
				qry="select id,type,cli,emailid,uuid,fromuser,touser,emailcc,emailbcc,attatchmentpath,attatchmentname,mailsubject,remarks,createdtime"
						+ " from pbx.emaildetails where issent=false and (type='fax' or type ='vm') and "
						+ " (createdtime::date >= (to_timestamp(extract(epoch from now() - interval '"+Integer.toString(noofOldDay)+" day'))):: date)";
					
				query=switchConn.prepareStatement(qry);
				log.debug("vm or fax query:"+qry);
				rs=query.executeQuery();
				
				while(rs.next())
				{
					rowid=rs.getInt("id");
					emailid=rs.getString("emailid")!=null?rs.getString("emailid"):"";
				    uuid=rs.getString("uuid")!=null?rs.getString("uuid"):"";
				    fromuser=rs.getString("fromuser")!=null?rs.getString("fromuser"):"";
				    touser=rs.getString("touser")!=null?rs.getString("touser"):"";
				    emailcc=rs.getString("emailcc")!=null?rs.getString("emailcc"):"";
				    emailbcc=rs.getString("emailbcc")!=null?rs.getString("emailbcc"):"";
				    attatchmentpath=rs.getString("attatchmentpath")!=null?rs.getString("attatchmentpath"):"";
				    attatchmentname=rs.getString("attatchmentname")!=null?rs.getString("attatchmentname"):"";
				    createdon=rs.getString("createdtime")!=null?rs.getString("createdtime"):"";
				    mailsubject=rs.getString("mailsubject")!=null?rs.getString("mailsubject"):"";
				    remarks=rs.getString("remarks")!=null?rs.getString("remarks"):"";
				    type=rs.getString("type")!=null?rs.getString("type"):"";
				    cli=rs.getString("cli")!=null?rs.getString("cli"):"";
					
					// createdtime is passed as text; initiatvmAndFaxmail splits it into date and
					// time parts for the vm placeholders.
					issent=initiatvmAndFaxmail(uuid,fromuser,touser,createdon,mailsubject,
							   attatchmentpath,attatchmentname,rowid,remarks,emailcc,emailbcc,
							   cli,type,emailid);
					if(issent)
						updatevmAndFaxMailStatus(switchConn,rowid, issent, type, fromuser);
				}
				
			} catch (Exception e) {
				log.error("Exception in processingvmAndFaxMail==> fetching record of billingmailhistory.. error:"+e.getMessage());
			}finally
			{
				try {
					if(query!=null)
						query.close();
					if(rs!=null)
						rs.close();
				} catch (Exception e1) {
					log.error("Exception in processingvmAndFaxMail==> fetching record of billingmailhistory.. error:"+e1.getMessage());
				}
			}	
			
			try {
			Thread.sleep((Long.parseLong(emailserver_timer))*1000);
			} catch 
			(InterruptedException e) {
				log.error("vm and fax thread InterruptedException :"+e.getMessage());
			}
		 }
	 }
	
	 /**
	  * Returns the extension's own address, or the address of the user tagged to that extension
	  * when the extension's is null or empty. Returns an empty string when no row matches or the
	  * query fails, and the last row wins when several users are tagged. Always queries the shared
	  * switch connection.
	  */
	 private static String fetchEmailID(String extension)
	 {
		 String qry="";
		 PreparedStatement extQuery=null;
		 ResultSet extRs=null;
		 String emailid="";
		 
		 try {
			 // coalesce turns a null address into '' so both null and empty fall through to the
			 // tagged user's address.
			 qry="select case when coalesce(a.emailid,'')='' then c.emailid else a.emailid end as emailid "
					+ " from pbx.extensions a"
					+ "\tleft join uc.m_userextensiontagging b on a.extension=b.extensions"
					+ "\tleft join users.m_users c on c.loginid=b.loginid where a.extension=?";
			 
			 extQuery=switchConn.prepareStatement(qry);
			 extQuery.setString(1, extension);
			 log.debug("fetchEmailID query:"+extQuery.toString());
			 extRs=extQuery.executeQuery();
			 
			 while(extRs.next())
	         {
				    emailid=extRs.getString("emailid")!=null?extRs.getString("emailid"):"";
	         }
		} 
		catch (SQLException se) {
			log.error("Exception at fetchEmailID from extension error:"+se.getMessage());
		}
		finally
	     {
		  try {
		    	   if(extQuery!=null)
		    		   extQuery.close();
		    	   if(extRs!=null)
		    		   extRs.close();
		      } 
		  catch (Exception e) {
			  log.error("Exception at fetchEmailID from extension error:"+e.getMessage());
		   }
	      }
		return emailid;
	 }
	 
   /**
    * Sends voicemail and received-fax notifications straight from the voicemail and fax-progress
    * tables over the billing connection, counting each attempt in nooftry. Every attempted row has
    * its try count raised, so a row leaves the queue once nooftry reaches maxTry. The whole loop
    * sits in one try, so an exception that escapes the inner handlers ends this worker for good
    * after the outer finally closes the last statement.
    */
   private static void processingCDRMail()
   {
	   PreparedStatement query=null,extQuery=null;
	   ResultSet rs=null,extRs=null;
	   String qry="",type="",fromuser="",touser="",createdtime="",uuid="",filepath="";
	   String fromusernum="",tousernum="",emailid="",_emailid="";
	   boolean switchdb=false,coralappsdb=false,issent=false,billingdb=false;
	   String fileName="",year="",month="",day="",hour="",min="",sec="";
	   int noofretry=0;
	    
	   try {
			while (true) {
				fromuser = "";
				touser = "";
				fromusernum = "";
				tousernum = "";
				emailid = "";
				_emailid = "";
				createdtime = "";
				type = "";
				uuid = "";
				filepath = "";

				issent = false;
				noofretry = 0;
				year = "";
				month = "";
				day = "";
				hour = "";
				min = "";
				sec = "";
			      
				// All three connections must answer the probe before any voicemail or fax is
				// processed. Each is probed on every pass (& does not stop at the first failed
				// probe), so only a connection that failed its own probe is reopened. Each reopen is
				// followed by a 5 second sleep, so one pass of this loop can take up to 15
				// seconds.
				while (!((switchdb = isDbConnected(switchConn)) & (coralappsdb = isDbConnected(coralappsConn)) & (billingdb = isDbConnected(billingJDBCConn)))) 
			            {
						log.debug("database not connected");
						try {
							if (!billingdb) {
								billingJDBCConn = getBillinJdbcConnection();
								log.debug("billing database connected ... waiting to connected");
								Thread.sleep(5000);
							}

							if (!switchdb) {
								switchConn = getSwitchdbConnection();
								log.debug("switch database connected ... waiting to connected");
								Thread.sleep(5000);
							}

							if (!coralappsdb) {
								coralappsConn = getCoralappsdbConnection();
								log.debug("coralapps database connected ... waiting to connected");
								Thread.sleep(5000);
							}
						} catch (InterruptedException e) {
							log.error("current thread InterruptedException :" + e.getMessage());
						} catch (Exception e) {
							log.error("exception at while switchdb() :" + e.getMessage());
						}

					}
			   
			 // Voicemail pass; its own SQLException handler lets the fax pass below run even when
			 // this one fails.
			 try {
			   log.debug("Check Email pocessing for voicemail on faxonbilling:"+faxonbilling);
			   
			   // Without faxonbilling the query joins in the address, the tagged user's first and
			   // the extension's otherwise; with it the query has no joins and fetchEmailID
			   // resolves each address over the switch connection, preferring the extension's own
			   // address.
			   if (!faxonbilling) {
			   // Strict > window plus the retry cap: with maxTry 3 a message is tried at nooftry
			   // 0, 1 and 2, and after the third attempt nooftry is 3 and it no longer matches.
			   // date_part splits createtime into the year-to-second parts used for the vm
			   // placeholders.
			   qry="select date_part('year', createtime) as year," 
					   +"date_part('month', createtime) as month," 
					   +"date_part('day', createtime) as day," 
					   +"date_part('hour', createtime) as hh," 
					   +"date_part('minute', createtime) as minute," 
					   +"date_part('second', createtime) as second," 
					   +"*from (select 'vm' as type,nooftry,to_timestamp(created_epoch)as createtime,a.uuid,username,created_epoch,"
					     + "case when coalesce(c.emailid,'')='' then d.emailid else c.emailid end as emailid,"
					     + "cid_name,cid_number,file_path,mailsent,nooftry,c.firstname as callername from voicemail_msgs a "
					     + "left join uc.m_userextensiontagging b on a.username=b.extensions "
					     + "left join users.m_users c on c.loginid=b.loginid "
					     + "left join pbx.extensions d on a.username=d.extension where coalesce(file_path,'')<>'' "
					     + "and (to_timestamp(created_epoch))::date > (to_timestamp(extract(epoch from now()"
					     + " - interval '"+Integer.toString(noofOldDay)+" day')))::date "
					     + "and nooftry < "+maxTry
					     + " order by created_epoch) as delivertable";
			   
			     }
			   else {
					   qry="select date_part('year', createtime) as year,"
							   + "date_part('month', createtime) as month,"
							   + "date_part('day', createtime) as day,"
							   + "date_part('hour', createtime) as hh,"
							   + "date_part('minute', createtime) as minute ,date_part('second', createtime) as second,"
							   + "*from(select 'vm' as type,nooftry,to_timestamp(created_epoch)as createtime,a.uuid,username,created_epoch,"
							          + "cid_name,cid_number,file_path,mailsent,nooftry from voicemail_msgs a where coalesce(file_path,'')<>'' "
							          + "and (to_timestamp(created_epoch))::date > (to_timestamp(extract(epoch from now() "
							          + "- interval '"+Integer.toString(noofOldDay)+" day')))::date "
							          + "and nooftry < "+maxTry
					                  + " order by created_epoch) as delivertable";
				}

			   // Both query variants run on the billing connection regardless of faxonbilling.
			   query=billingJDBCConn.prepareStatement(qry);
			   log.debug("vm query:"+qry);
			   rs =  query.executeQuery(); 
			 
			        while(rs.next()) 
				    {
				        type=rs.getString("type")!=null?rs.getString("type"):"";
				        createdtime=rs.getString("createtime")!=null?rs.getString("createtime"):"";
					    uuid=rs.getString("uuid")!=null?rs.getString("uuid"):"";
					    tousernum=rs.getString("username")!=null?rs.getString("username"):"";
					    
					    if(!faxonbilling)
					        _emailid=rs.getString("emailid")!=null?rs.getString("emailid"):"";
					    else
					    	_emailid=fetchEmailID(tousernum);
					    	
					    fromuser=rs.getString("cid_name")!=null?rs.getString("cid_name"):"";
					    fromusernum=rs.getString("cid_number")!=null?rs.getString("cid_number"):"";
					    filepath=rs.getString("file_path")!=null?rs.getString("file_path"):"";
					    noofretry=rs.getInt("nooftry");
					    year=rs.getString("year")!=null?rs.getString("year"):"";
					    month=rs.getString("month")!=null?rs.getString("month"):"";
					    day=rs.getString("day")!=null?rs.getString("day"):"";
					    hour=rs.getString("hh")!=null?rs.getString("hh"):"";
					    min=rs.getString("minute")!=null?rs.getString("minute"):"";
					    sec=rs.getString("second")!=null?rs.getString("second"):"";
					    
					    // Cleared before the lookup so a missing extension row cannot leave the
					    // previous message's name or address behind.
					    touser="";
					    emailid="";
					    
					    try {
							
							// Looks up the mailbox extension's display name and address on the
							// switch connection; the address found here takes priority over
							// _emailid, which is used only when this one is empty.
							qry="select name,emailid from pbx.extensions where extension=?";
							extQuery=switchConn.prepareStatement(qry);
							extQuery.setString(1, tousernum);
							extRs=extQuery.executeQuery();
							
							while(extRs.next())
							{
								touser=extRs.getString("name")!=null?extRs.getString("name"):"";
								emailid=extRs.getString("emailid")!=null?extRs.getString("emailid"):"";
							}
						} 
					    catch (SQLException se) {
							log.error("Exception at fetching mail from extension error:"+se.getMessage());
						}
					    finally
					     {
						  try {
						    	   if(extQuery!=null)
						    		   extQuery.close();
						    	   if(extRs!=null)
						    		   extRs.close();
						      } 
						  catch (Exception e) {
							  log.error("Exception at fetching mail from extension error:"+e.getMessage());
						   }
					      }
					    
					    emailid=emailid.isEmpty()?_emailid:emailid;
					    
					    // Messages with no resolvable address are skipped without touching
					    // nooftry, so they stay eligible on every pass until they leave the date
					    // window.
					    if(!emailid.isEmpty())
					    {
					    String fileextension=FilenameUtils.getExtension(filepath);
					    // The attachment is named from the uuid and the recording's extension; a
					    // .wav file_path gives vm-<uuid>.wav.
					    fileName="vm-"+uuid+"."+fileextension;
					    
					    // Falls back to the extension number when no display name was found, and
					    // to the caller number when cid_name is empty.
					    touser=touser.isEmpty()?tousernum:touser;
					    fromuser=fromuser.isEmpty()?fromusernum:fromuser;
	   					issent=initiatemail(type,emailid,touser,fromuser,filepath,fileName,uuid,createdtime,year,month,day,hour,min,sec);
	 				    // Runs after every attempt, sent or not, raising nooftry by one and
	 				    // setting mailsent from the outcome.
	 				    updateMailStatus(billingJDBCConn,type,uuid,noofretry,issent);
				    }
			  }
			 } catch (SQLException se) {
				 log.error("Exception at loademail error:"+se.getMessage());
			 }finally
			 {
				 try {
					 if(query!=null)
						 query.close();
					 if(rs!=null)
						 rs.close();
				 } catch (Exception e) {
					 log.error("Exception at loademail error:"+e.getMessage());
				 }
			 }
			    
			 try {
			 log.debug("Check Email pocessing for FAX on faxonbilling:"+faxonbilling);
			 
			 // Date parts are left empty for faxes; initiatemail substitutes them only for type
			 // vm.
			 fromuser="";touser="";fromusernum="";tousernum="";emailid="";
			 _emailid="";createdtime="";type="";uuid="";
			 filepath="";issent=false;noofretry=0;year="";
			 month="";day="";hour="";min="";sec="";
			 
			  // Only received-fax rows still marked NOTSENT and under the retry cap qualify,
			  // oldest first; coalesce counts a null nooftry as 0.
			  if(!faxonbilling)
			   qry="select 'fax' as type,nooftry,"
			   		+ "a.event_date_local as createtime,caller_unique_id as uuid,"
					+ "caller_destination_number as username,"
					+ "c.emailid,"
					+ "caller_orig_caller_id_number as cid_number,"
					+ "caller_orig_caller_id_number as cid_name,"
					+ "variable_fax_filename as file_path,mailsent"
					  + " from pbx.t_sendfaxprogress a"
					  + " left join uc.m_userextensiontagging b on a.caller_destination_number=b.extensions"
					  + " left join users.m_users c on c.loginid=b.loginid"
					  + " where variable_coral_app='RecFax' and mailsent ='NOTSENT' and"
			          + " event_date_local::date > (to_timestamp(extract(epoch from now()"
			          + " - interval '"+Integer.toString(noofOldDay)+" day')))::date"
			          + " and coalesce(nooftry,'0') < "+maxTry
			          + " order by event_date_local";
			  else 
				  qry="select 'fax' as type,nooftry,"
				   		+ "a.event_date_local as createtime,caller_unique_id as uuid,"
						+ "caller_destination_number as username,"
						+ "caller_orig_caller_id_number as cid_number,"
						+ "caller_orig_caller_id_number as cid_name,"
						+ "variable_fax_filename as file_path,mailsent"
						  + " from t_sendfaxprogress a"
						  + " where variable_coral_app='RecFax' and mailsent ='NOTSENT' and"
				          + " event_date_local::date > (to_timestamp(extract(epoch from now()" 
				          + " - interval '"+Integer.toString(noofOldDay)+" day')))::date"
				          + " and coalesce(nooftry,'0') < "+maxTry
				          + " order by event_date_local";
				
			   query=billingJDBCConn.prepareStatement(qry);
			   log.debug("fax query:"+qry);
			   rs =  query.executeQuery();
			    
			        while(rs.next()) 
				    {
				 
				        type=rs.getString("type")!=null?rs.getString("type"):"";
					    createdtime=rs.getString("createtime")!=null?rs.getString("createtime"):"";
				    	uuid=rs.getString("uuid")!=null?rs.getString("uuid"):"";
				    	tousernum=rs.getString("username")!=null?rs.getString("username"):"";
				    	
				    	if(!faxonbilling)
						     _emailid=rs.getString("emailid")!=null?rs.getString("emailid"):"";
					    else
					    	 _emailid=fetchEmailID(tousernum); 
				    	
				    	
				    	fromuser=rs.getString("cid_name")!=null?rs.getString("cid_name"):"";
			    		fromusernum=rs.getString("cid_number")!=null?rs.getString("cid_number"):"";
			    		filepath=rs.getString("file_path")!=null?rs.getString("file_path"):"";
			    		noofretry=rs.getInt("nooftry");
			    		// No name lookup is done for faxes, so touser stays empty and always falls
			    		// back to the destination number below.
			    		touser="";
			    		
			    		
			    		// Fax rows need only the address from the query or from fetchEmailID; an
			    		// empty one skips the row without raising nooftry.
			    		if(!_emailid.isEmpty())
			    		{
			    		String fileextension=FilenameUtils.getExtension(filepath);
					    fileName="fax-"+uuid+"."+fileextension;
					
		    			touser=touser.isEmpty()?tousernum:touser;
		    			fromuser=fromuser.isEmpty()?fromusernum:fromuser;
	    				
	    				issent=initiatemail(type,_emailid,touser,fromuser,filepath,fileName,uuid,createdtime,year,month,day,hour,min,sec); 
    				    // Raises nooftry and sets mailsent to SENT or NOTSENT; SENT drops the fax
    				    // out of the NOTSENT filter on the next pass.
    				    updateMailStatus(billingJDBCConn,type,uuid,noofretry,issent);
				    }
			}
			 } catch (SQLException se) {
				 log.error("Exception at loademail error:"+se.getMessage());
			 }finally
			 {
				 try {
					 if(query!=null)
						 query.close();
					 if(rs!=null)
						 rs.close();
				 } catch (Exception e) {
					 log.error("Exception at loademail error:"+e.getMessage());
				 }
			 }
			     	
			  try {
				    // Pause between passes; a non-numeric interval throws NumberFormatException
				    // here, which is not caught by this handler, reaches the outer catch and stops
				    // this worker.
				    Thread.sleep((Long.parseLong(emailserver_timer))*1000);
				} catch (InterruptedException e) {
					log.error("current thread InterruptedException :"+e.getMessage());
				}
			  }
		} catch (Exception se) {
			log.error("Exception at processingCDRMail error:"+se.getMessage());
		}finally
	    {
		 try {
		    	   if(query!=null)
		    		   query.close();
		    	   if(rs!=null)
		    		   rs.close();
		      } 
		  catch (Exception e) {
			  log.error("Exception at processingCDRMail error:"+e.getMessage());
		   }
	      }
	}
   
      
   /**
    * Inserts one audit row into pbx.t_emailserverhistory. contents is positional: 0 uuid, 1
    * recipient name, 2 recipient address, 3 sender name, 4 attachment path, 5 attachment name, 6
    * attachment creation time, 7 status, 8 error text, 9 remarks, 10 type, so it needs at least
    * eleven entries. Index 6 goes into the SQL text as a quoted literal rather than a parameter,
    * which is why placeholder 8 onward takes index 7 onward. SQL errors are logged, not thrown.
    */
   private static void mailHistory(Connection _hconn,ArrayList<String> contents)
   {
	PreparedStatement hquery=null;     
	String hqry="";
	try {
		hqry="insert into pbx.t_emailserverhistory(recordcreatedby,uuid,touser,toemail,fromuser,"
				+ "attatchmentpath,attatchmentname,attatchmentcreatedtime,status,errormesage,remarks,type)"
				+ "values(?,?,?,?,?,?,?,'"+contents.get(6)+"',?,?,?,?)";
	hquery=_hconn.prepareStatement(hqry);
			// recordcreatedby is always the fixed text EmailServer.
			hquery.setString(1, "EmailServer");
			hquery.setString(2,contents.get(0));
			hquery.setString(3,contents.get(1));
			hquery.setString(4,contents.get(2));
			hquery.setString(5,contents.get(3));
			hquery.setString(6,contents.get(4));
			hquery.setString(7,contents.get(5));
			hquery.setString(8,contents.get(7));
			hquery.setString(9,contents.get(8));
			hquery.setString(10,contents.get(9));
			hquery.setString(11,contents.get(10));
			hquery.executeUpdate();
    }
	catch (SQLException se) {
		log.error("Exception at mailHistory error:"+se.getMessage());
	}
	finally
	{
			try {
				if(hquery!=null)
					hquery.close();
			} catch (Exception e) {
				log.error("Exception at mailHistory error:"+e.getMessage());
			}
	 }
   }
   
   /**
    * Sets issent on one pbx.emaildetails row by id; zero updated rows and SQL errors are only
    * logged. fromuser appears only in the log lines.
    */
   private static void updateConfMailStatus(Connection conn,int rowid,boolean issent,String type,String fromuser)
   {
	   PreparedStatement updateQery=null;
	   String qry="";
	   
	   try {
		   qry="update pbx.emaildetails set issent = ? where id=?";
		   updateQery=conn.prepareStatement(qry);
		   updateQery.setBoolean(1, issent);
		   updateQery.setInt(2, rowid);
		   
		   if(updateQery.executeUpdate()>0) 
			   log.debug("update mail status sucessfully("+rowid+") for:"+type+" from user name:"+fromuser+" issent:"+Boolean.toString(issent));
		   else
			   log.debug("update mail status failed("+rowid+") for:"+type+" trigger_name:"+fromuser+" issent:"+Boolean.toString(issent));
	   } 
	   catch (SQLException se) {
			log.error("Exception at updateConfeMailStatus error:"+se.getMessage());
		}
		finally
		{
				try {
					if(updateQery!=null)
						updateQery.close();
				} catch (Exception e) {
					log.error("Exception at updateConfeMailStatus error:"+e.getMessage());
				}
		 }
   }
   
   /**
    * Same statement as updateConfMailStatus; processingvmAndfaxMail calls it only after a
    * successful send.
    */
   private static void updatevmAndFaxMailStatus(Connection conn,int rowid,boolean issent,String type,String fromuser)
   {
	   PreparedStatement updateQery=null;
	   String qry="";
	   
	   try {
		   qry="update pbx.emaildetails set issent = ? where id=?";
		   updateQery=conn.prepareStatement(qry);
		   updateQery.setBoolean(1, issent);
		   updateQery.setInt(2, rowid);
		   
		   if(updateQery.executeUpdate()>0) 
			   log.debug("update mail status sucessfully("+rowid+") for:"+type+" from user name:"+fromuser+" issent:"+Boolean.toString(issent));
		   else
			   log.debug("update mail status failed("+rowid+") for:"+type+" trigger_name:"+fromuser+" issent:"+Boolean.toString(issent));
	   } 
	   catch (SQLException se) {
			log.error("Exception at updateConfeMailStatus error:"+se.getMessage());
		}
		finally
		{
				try {
					if(updateQery!=null)
						updateQery.close();
				} catch (Exception e) {
					log.error("Exception at updateConfeMailStatus error:"+e.getMessage());
				}
		 }
   }
   
   /**
    * Same update again for codeblue rows; triggeruuid is used only in the log lines, and
    * processingcodeblueEmail passes an empty string.
    */
   private static void updateCodeblueMailStatus(Connection conn,int rowid,boolean issent,String type,String triggeruuid)
   {
	   PreparedStatement updateQery=null;
	   String qry="";
	   try 
	   { 
		   qry="update pbx.emaildetails set issent = ? where id=?";
		   updateQery=conn.prepareStatement(qry);
		   updateQery.setBoolean(1, issent);
		   updateQery.setInt(2, rowid);
		   	   
		   if(updateQery.executeUpdate()>0) 
			   log.debug("update mail status sucessfully("+rowid+") for:"+type+" trigger_name:"+triggeruuid+" issent:"+Boolean.toString(issent));
		   else
			   log.debug("update mail status failed("+rowid+") for:"+type+" trigger_name:"+triggeruuid+" issent:"+Boolean.toString(issent));
	   } 
	   catch (SQLException se) {
			log.error("Exception at updateCodeblueMailStatus error:"+se.getMessage());
		}
		finally
		{
				try {
					if(updateQery!=null)
						updateQery.close();
				} catch (Exception e) {
					log.error("Exception at updateCodeblueMailStatus error:"+e.getMessage());
				}
		 }
   }
   
   /**
    * Sets isemailsent on the report row, over the connection the row was read from.
    */
   private static void updatebillingMailStatus(Connection conn,int rowid,boolean issent,String type,String triggeruuid)
   {
	   PreparedStatement updateQery=null;
	   String qry="";
	   
	   try {
		   qry="update Billing.t_reportschedulehistory set isemailsent = ? where id=?";
		   updateQery=conn.prepareStatement(qry);
		   updateQery.setBoolean(1, issent);
		   updateQery.setInt(2, rowid);
		   
		   // executeUpdate returns the number of rows changed, so 0 means no row carries that id.
		   if(updateQery.executeUpdate()>0)
			   log.debug("update mail status sucessfully("+rowid+") for:"+type+" trigger_name:"+triggeruuid+" issent:"+Boolean.toString(issent));
		   else
			   log.debug("update mail status failed("+rowid+") for:"+type+" trigger_name:"+triggeruuid+" issent:"+Boolean.toString(issent));
	   } 
	   catch (SQLException se) {
			log.error("Exception at updatebillingMailStatus error:"+se.getMessage());
		}
		finally
		{
				try {
					if(updateQery!=null)
						updateQery.close();
				} catch (Exception e) {
					log.error("Exception at updatebillingMailStatus error:"+e.getMessage());
				}
		 }
   }
   
   
   /**
    * Records one CDR send attempt: raises the try count by one and writes the sent state into the
    * voicemail or fax-progress table, chosen by type, issent and faxonbilling. Types other than vm
    * and fax change nothing. Example: a failed vm attempt with nooftry 2 writes mailsent 0 and
    * nooftry 3.
    */
   private static void updateMailStatus(Connection conn,String type,String uuid,int noofretry,boolean issent)
   {
	   PreparedStatement updateQery=null;
	   String qry="";
	   boolean iswork=true;
	   
	   try {
		   // Incremented before the update so the stored value counts this attempt; the caller's
		   // variable is unchanged.
		   noofretry=noofretry+1;
		   // Each fax branch holds an inner if/else on faxonbilling; because that inner if has its
		   // own else, the following else attaches to the outer type test, and an extra statement
		   // in any branch would need braces to stay inside it.
		   if(type.equalsIgnoreCase("vm") && issent)
			   qry="update voicemail_msgs set mailsent=1,nooftry=? where uuid=?";
		   else if(type.equalsIgnoreCase("vm") && !issent)
			   qry="update voicemail_msgs set mailsent=0,nooftry=? where uuid=?";
		   else if(type.equalsIgnoreCase("fax") && issent)
			   if(!faxonbilling)
			      qry="update pbx.t_sendfaxprogress set mailsent='SENT',nooftry=? where caller_unique_id::text=?";
			   else
			      qry="update t_sendfaxprogress set mailsent='SENT',nooftry=? where caller_unique_id::text=?";
		   else if(type.equalsIgnoreCase("fax") && !issent)
			   if(!faxonbilling)
			      qry="update pbx.t_sendfaxprogress set mailsent='NOTSENT',nooftry=? where caller_unique_id::text=?";
			   else
			      qry="update t_sendfaxprogress set mailsent='NOTSENT',nooftry=? where caller_unique_id::text=?";
		   else
			   iswork=false;
		   
		   // iswork is false only for unknown types, in which case nothing is prepared and
		   // updateQery stays null for the finally block.
		   if(iswork)
		   {
			   updateQery=conn.prepareStatement(qry);
			 
			   updateQery.setInt(1, noofretry);
			   updateQery.setString(2, uuid);
		   
			   if(updateQery.executeUpdate()>0) 
				log.debug("update mail status sucessfully for:"+type+" uuid:"+uuid+" issent:"+Boolean.toString(issent)+" retry:"+noofretry);
			   else
				log.debug("update mail status failed for:"+type+" uuid:"+uuid);
		   }
	   } 
	   catch (SQLException se) {
			log.error("Exception at updateMailStatus error:"+se.getMessage());
		}
		finally
		{
				try {
					if(updateQery!=null)
						updateQery.close();
				} catch (Exception e) {
					log.error("Exception at updateMailStatus error:"+e.getMessage());
				}
		 }
   }
   
   /**
    * Builds a code blue alert from the codeblue templates and sends it to emailid. Returns true
    * only when emailSendutility reports success.
    */
   private static boolean initiateCodeBlueMail(String caller,String callername,String location,String emailid,int reecordid,String codetype,String reportfilename,String emailCC,String emailBCC,String reportfilepath,String reporttype)
   {
	   boolean isSucess=false;
	   String emailstatus="";
	   
	   try {
		   String fromEmail,password,toEmail;
			String finalsubject="",finalbody="",finalgreeting="",finalemailsignature="";
   
			// Subject and greeting take ##codetype and ##location; the signature takes ##codetype
			// and ##callername.
			finalsubject=codebluesubject.replace("##codetype",codetype).replace("##location", location);
			finalgreeting=codeblueGreeting.replace("##codetype",codetype).replace("##location", location);
			// ##callername is replaced before ##caller; in the other order ##caller would match
			// the start of ##callername and leave name behind. In the body the location token is
			// matched together with its trailing period, as ##location.
			finalbody=codebluemailbody.replace("##callername",callername).replace("##codetype",codetype).replace("##location.",location).replace("##caller",caller);
			finalemailsignature=codebluesignature.replace("##codetype", codetype).replace("##callername", callername);
			// The final text is greeting, a comma, newline and tab, body, newline, signature; a
			// greeting of Dear team gives Dear team, then a new indented line with the body.
			finalbody=finalgreeting+",\n\t"+finalbody+"\n"+finalemailsignature;
 
			fromEmail=_mailusername;
			password=_mailpassword;
			toEmail=emailid;
		
            log.debug("CodeBlue SSLEmail Start");
            // SSL from the first byte: the socket factory is SSLSocketFactory on the same port as
            // SMTP. An empty host or port from config reaches these properties unchanged.
            Properties props = new Properties();
            props.put("mail.smtp.host",_mailhost); //SMTP Host
            props.put("mail.smtp.port", _mailport);
            props.put("mail.smtp.auth", _mailauth); //SMTP authentication
            props.put("mail.smtp.socketFactory.port", _mailport);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            
            // Supplies the configured account to the mail session; the same account is also the
            // sender address.
            Authenticator auth = new Authenticator() 
            {
            	protected PasswordAuthentication getPasswordAuthentication() 
                {
                    return new PasswordAuthentication(fromEmail, password);
                }
            };
              
            // Session.getInstance builds a fresh session per mail rather than sharing the default
            // one.
            Session session = Session.getInstance(props, auth);
            
            // The result depends entirely on emailSendutility.sendMail; getErrorMsg supplies the
            // failure text for the log.
            emailSendutility esu = new emailSendutility(session, fromEmail, toEmail, finalbody, finalsubject,
						reportfilepath, reportfilename,
						emailCC, emailBCC);
           
            if(esu.sendMail()) 
            {
            	isSucess= true;
            	emailstatus="SENT";
            	log.debug("["+emailstatus+"]mail send sucessfully for "+reporttype+" to:"+toEmail+" with filename:"+reportfilename+",filePath:"+reportfilepath);
            }
            else
            {
            	emailstatus="NOTSENT";
            	log.debug("["+emailstatus+"]mail send failed for "+reporttype+" to:"+toEmail+" with filename:"+reportfilename+",filePath:"+reportfilepath+" message "+esu.getErrorMsg());
            } 
	   } 
	   catch (Exception e) {
		// Any exception, from template substitution, session setup or the send, makes the method
		// return false.
		log.error("exception to initiate billingMail:"+e.getMessage());
	}
	   return isSucess;
   }
   
   /**
    * Builds a meeting mail from the conf templates. The body branch is chosen by case-sensitive
    * substring tests on the row's mailsubject: containing new wins first, then reschedule or
    * cancel; anything else leaves the body empty, so only greeting and signature are sent. The
    * subject is confsubject, not the row's mailsubject.
    */
   private static boolean initiateconfeMail(int rowid,String cli,String emailid,String emailbcc,String emailcc,String fromuser,String touser,Date date,Time fromtime,Time totime,String attatchmentpath,String attatchmentname,String participant,String accesscode,String confpassword,String mailsubject)
   {
	   boolean isSucess=false;
	   String emailstatus="";
	  
	   log.debug("conf mail data = rowid:"+rowid+"cli:"+cli+"emailid:"+emailid+"emailbcc:"+emailbcc+"emailcc:"+emailcc+"fromuser:"+fromuser+"touser:"+touser+"date"+date
			   +"fromtime"+fromtime+"totime:"+totime+"path:"+attatchmentpath+"name:"+attatchmentname+"participant:"+participant
			   +"accesscode:"+accesscode
			   +"mailsubject:"+mailsubject);
	   try {
		   
		   String fromEmail,password,toEmail;
			String finalsubject="",finalbody="",finalgreeting="",finalemailsignature="";
  
			finalsubject=confsubject;
			finalgreeting=confGreeting.replace("##Participant",participant);
			
			log.debug("initiateconfmail data = finalsubject:"+finalsubject+"finalgreeting:"+finalgreeting);
			if(mailsubject.contains("new"))
			{
			// Tokens are matched with their trailing characters: ##Fromtime followed by a space,
			// ##date. with its period and ##moderator. with period and space. A null meeting date
			// or time throws here and the method returns false.
			finalbody=confmailbody.replace("##Fromtime ",fromtime.toString()).replace("##Totime",totime.toString()).replace("##date.",date.toString())
					.replace("##moderator. ", fromuser).replace("##accesscode",accesscode).replace("##conferencepassword",confpassword);
			log.debug(" conf = finalbody:"+finalbody);
			}
			else if(mailsubject.contains("reschedule") || mailsubject.contains("cancel"))
            {
			  // Same substitutions plus ##mailsubject followed by a space, which receives
			  // confsubject.
			  finalbody=confmailbody.replace("##Fromtime ",fromtime.toString()).replace("##Totime",totime.toString()).replace("##date.",date.toString())
					.replace("##moderator. ", fromuser).replace("##accesscode",accesscode).replace("##conferencepassword",confpassword).replace("##mailsubject ",finalsubject);
			  log.debug("conf else = finalbody"+finalbody);
             }
			finalemailsignature=confsignature;
			finalbody=finalgreeting+",\n\t"+finalbody+"\n"+finalemailsignature;
			
			log.debug("conf final body = finalbody:"+finalbody);
			
			
			fromEmail=_mailusername;
			password=_mailpassword;
			toEmail=emailid;
		
            log.debug("Conf SSLEmail Start");
            Properties props = new Properties();
            props.put("mail.smtp.host",_mailhost); //SMTP Host
            props.put("mail.smtp.port", _mailport);
            props.put("mail.smtp.auth", _mailauth); //SMTP authentication
            props.put("mail.smtp.socketFactory.port", _mailport);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            
            Authenticator auth = new Authenticator() 
            {
            	protected PasswordAuthentication getPasswordAuthentication() 
                {
                    return new PasswordAuthentication(fromEmail, password);
                }
            };
              
            Session session = Session.getInstance(props, auth);
            
            emailSendutility esu = new emailSendutility(session, fromEmail, toEmail, finalbody, finalsubject,
						attatchmentpath, attatchmentname,
						emailcc, emailbcc);
            
            if(esu.sendMail()) 
            {
            	isSucess= true;
            	emailstatus="SENT";
            	log.debug("["+emailstatus+"]mail send sucessfully for "+"conf"+" to:"+toEmail+" with filename:"+attatchmentname+",filePath:"+attatchmentpath);
            }
            else
            {
            	emailstatus="NOTSENT";
            	log.debug("["+emailstatus+"]mail send failed for "+"conf"+" to:"+toEmail+" with filename:"+attatchmentname+",filePath:"+attatchmentpath+" message "+esu.getErrorMsg());
            }
	   } 
	   catch (Exception e) {
		log.error("exception to initiate billingMail:"+e.getMessage());
	    }
	   return isSucess;
   }
   
   /**
    * Builds a billing report mail with the report file attached under reportfilename. Subject,
    * greeting and body replace ##reporttype, ##reportname, ##reportgroup, ##reportfrom and
    * ##reportto; the signature replaces only the first three. Returns true only when the send
    * succeeds.
    */
   private static boolean initiatbillingemail(String reporttype,String reportname,String reportgroup,String reportfrom,
		   String reportto,String reportfilepath,String _tomail,int reecordid,String reportfilename,String emailCC,String emailBCC) 
   {
	   boolean isSucess=false;
	   String emailstatus="";
	   
	   try {
		   String fromEmail,password,toEmail;
			String finalsubject="",finalbody="",finalgreeting="",finalemailsignature="";
	 
			finalsubject=billingsubject.replace("##reporttype",reporttype).replace("##reportname",reportname).replace("##reportgroup",reportgroup).replace("##reportfrom",reportfrom).replace("##reportto",reportto);
			finalgreeting=billingGreeting.replace("##reporttype",reporttype).replace("##reportname",reportname).replace("##reportgroup",reportgroup).replace("##reportfrom",reportfrom).replace("##reportto",reportto);
			finalbody=billingmailbody.replace("##reporttype",reporttype).replace("##reportname",reportname).replace("##reportgroup",reportgroup).replace("##reportfrom",reportfrom).replace("##reportto",reportto);
			finalemailsignature=billingemailsignature.replace("##reporttype", reporttype).replace("##reportname", reportname).replace("##reportgroup", reportgroup);
			finalbody=finalgreeting+",\n\t"+finalbody+"\n"+finalemailsignature;
			
			fromEmail=_mailusername;
			password=_mailpassword;
			toEmail=_tomail;
		 
            log.debug("Billing SSLEmail Start");
            Properties props = new Properties();
            props.put("mail.smtp.host",_mailhost); //SMTP Host
            props.put("mail.smtp.port", _mailport);
            props.put("mail.smtp.auth", _mailauth); //SMTP authentication
            props.put("mail.smtp.socketFactory.port", _mailport);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            
            Authenticator auth = new Authenticator() 
            {
            	protected PasswordAuthentication getPasswordAuthentication() 
                {
                    return new PasswordAuthentication(fromEmail, password);
                }
            };
              
            Session session = Session.getInstance(props, auth);
            
            emailSendutility esu = new emailSendutility(session, fromEmail, toEmail, finalbody, finalsubject,
					reportfilepath, reportfilename,
					emailCC, emailBCC);
           
            if(esu.sendMail()) 
            {
            	isSucess= true;
            	emailstatus="SENT";
            	log.debug("["+emailstatus+"]mail send sucessfully for "+reporttype+" to:"+toEmail+" with filename:"+reportfilename);
            }
            else
            {
            	emailstatus="NOTSENT";
            	log.debug("["+emailstatus+"]mail send failed for "+reporttype+" to:"+toEmail+" with filename:"+reportfilename+" message "+esu.getErrorMsg());
            } 
	   } 
	   catch (Exception e) {
		log.error("exception to initiate billingMail:"+e.getMessage());
	}
	   return isSucess;
   }
   
   /**
    * Builds a vm or fax mail for an emaildetails row using the row's subject and address; any type
    * other than vm uses the fax templates. Returns true only when emailSendutility reports
    * success.
    */
   private static boolean initiatvmAndFaxmail(String uuid,String fromuser,String touser,String createdon,String mailsubject,
		   String attatchmentpath,String attatchmentname,int rowid,String remarks,String emailcc,String emailbcc, 
		   String cli,String type,String emailid)
   {
	   boolean isSucess=false;
	   String emailstatus="";
	   
   try {
	      String fromEmail,password,toEmail;
		  String finalsubject="",finalbody="",finalgreeting="",finalemailsignature="";
 
			if(type.equalsIgnoreCase("vm"))
			{
			finalsubject=mailsubject;   
			finalgreeting=vmGreeting;
			finalbody=vmemailbody;
			finalemailsignature=vmemailsignature;
			}
			else
			{
			finalsubject=mailsubject;
			finalgreeting=faxGreeting;
			finalbody=faxmailbody;
			finalemailsignature=faxemailsignature;
			}
			
			log.debug(type+" mail:finalsubject:"+finalsubject+",finalgreeting:"+finalgreeting+",finalbody:"+finalbody+",finalemailsignature:"+finalemailsignature);
			
			// createdon must look like yyyy-MM-dd HH:mm:ss with an optional fraction; seconds
			// 07.123456 become 07. An empty or differently shaped value throws
			// ArrayIndexOutOfBoundsException, caught below, and no mail is sent.
			String[] createdonParts=createdon.split(" ");
			String date=createdonParts[0];
			String time=createdonParts[1];
			
			String[] dateParts=date.split("-");
			String year=dateParts[0];
			String month=dateParts[1];
			String day=dateParts[2];
			
			log.debug("year:"+year+",month:"+month+",day:"+day);
			
			String[] timeParts=time.split(":");
			String hour=timeParts[0];
			String min=timeParts[1];
			String sec=timeParts[2];
			
			String[] secParts=sec.split("\\.");
			sec=secParts[0];
			
			log.debug("year:"+year+",month:"+month+",day:"+day);
			
			// In the greeting ##Participant takes touser and ##cli takes cli, but in the body
			// ##cli takes fromuser.
			finalgreeting=finalgreeting.replace("##Participant",touser).replace("##cli",cli);
			finalbody=finalbody.replace("##cli", fromuser);
			finalbody=finalgreeting+",\n\t"+finalbody+"\n"+finalemailsignature;
			
			if(type.equalsIgnoreCase("vm"))
			 {
				// Refreshes the shared ext and did fields, then replaces the date, time, ##ext and
				// ##did tokens across the whole assembled text, greeting and signature included.
				getExt_Didvmacs(switchConn);
				finalbody=finalbody.replace("##year", year).replace("##month", month).replace("##day", day)
						.replace("##hh",hour).replace("##mm",min).replace("##ss", sec).replace("##ext", ext).replace("##did", did);
			 }
			
			fromEmail=_mailusername;
			password=_mailpassword;
			toEmail=emailid;
			
			log.debug("finalgreeting:"+finalgreeting+",finalbody:"+finalbody+",finalemailsignature:"+finalemailsignature);
		 
            log.debug("SSLEmail Start");
            Properties props = new Properties();
            props.put("mail.smtp.host",_mailhost); //SMTP Host
            props.put("mail.smtp.port", _mailport);
            props.put("mail.smtp.auth", _mailauth); //SMTP authentication
            props.put("mail.smtp.socketFactory.port", _mailport);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            
            Authenticator auth = new Authenticator() 
            {
            	protected PasswordAuthentication getPasswordAuthentication() 
                {
                    return new PasswordAuthentication(fromEmail, password);
                }
            };
              
            Session session = Session.getInstance(props, auth);
            
            // No cc or bcc is passed for these mails.
            emailSendutility esu = new emailSendutility(session, fromEmail, toEmail, finalbody, finalsubject,
					   					attatchmentpath, attatchmentname,
					   					"",
					   					"");
            log.debug("esu:"+esu);
            if(esu.sendMail()) 
            {
            	isSucess= true;
            	emailstatus="SENT";
            	log.debug("["+emailstatus+"]mail send sucessfully for "+type+" to:"+toEmail+" with filename:"+attatchmentname);
            }
            else
            {
            	emailstatus="NOTSENT";
            	log.debug("["+emailstatus+"]mail send failed for "+type+" to:"+toEmail+" with filename:"+attatchmentname+" message "+esu.getErrorMsg());
            } 
   }catch (Exception e) {
		// Failures here go to standard output, not the log, and the method returns false.
		System.out.println("exception to initiate vm and fax mail:"+e.getMessage());
	}
   return isSucess;
   }
   
   /**
    * Sends a CDR voicemail or fax mail using the configured subject for its type and records the
    * attempt, sent or failed, in pbx.t_emailserverhistory. The date and time parts come from the
    * caller's query and are used only for vm. Returns true only when emailSendutility reports
    * success.
    */
   private static boolean initiatemail(String type,String _tomail,String touser,String fromuser,String filepath,String filename,String _uuid,String fileCreateTime, 
     		    	String year, String month,String day, String hour,String min,String sec) 
    {
    	boolean isSucess=false;
   
    	try {
      		String emailstatus="";
    		String fromEmail,password,toEmail;
    		String finalsubject="",finalbody="",finalgreeting="",finalemailsignature="";
    		
    		if(type.equalsIgnoreCase("vm"))
    		{
    		  finalsubject=vmsubject;   
    		  finalgreeting=vmGreeting;
    		  finalbody=vmemailbody;
    		  finalemailsignature=vmemailsignature;
    		}
    		else
    		{
    		  finalsubject=faxsubject;
    		  finalgreeting=faxGreeting;
    		  finalbody=faxmailbody;
    		  finalemailsignature=faxemailsignature;
    		}
    		log.debug(type+" type finalsubject:"+finalsubject+",finalgreeting:"+finalgreeting+",finalbody:"+finalbody+",finalemailsignature:"+finalemailsignature);
 		
    		// Only ##Participant in the greeting and ##cli in the body are filled for both types.
    		finalgreeting=finalgreeting.replace("##Participant",touser);
			finalbody=finalbody.replace("##cli",fromuser);
			finalbody=finalgreeting+",\n\t"+finalbody+"\n"+finalemailsignature;
			
			
			 if(type.equalsIgnoreCase("vm"))
			 {
				 getExt_Didvmacs(switchConn);
				 finalbody=finalbody.replace("##year", year).replace("##month", month).replace("##day", day)
						.replace("##hh",hour).replace("##mm",min).replace("##ss", sec).replace("##ext", ext).replace("##did", did);
			 }
			 
			fromEmail=_mailusername;
			password=_mailpassword;
			toEmail=_tomail;
		 
            log.debug("SSLEmail dataCollection Started");
            Properties props = new Properties();
            props.put("mail.smtp.host",_mailhost); //SMTP Host
            props.put("mail.smtp.port", _mailport);
            props.put("mail.smtp.auth", _mailauth); //SMTP authentication
            props.put("mail.smtp.socketFactory.port", _mailport);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
           
           Authenticator auth = new Authenticator() 
            {
            	protected PasswordAuthentication getPasswordAuthentication() 
                {
                    return new PasswordAuthentication(fromEmail, password);
                }
            };
          
          log.debug("SSLEmail dataCollection Completed");    
           
           Session session = Session.getInstance(props, auth);
          
           emailSendutility esu = new emailSendutility(session, fromEmail, toEmail, finalbody, finalsubject,
        		   							filepath, filename,
        		   							"",
        		   							"");
            
           if(esu.sendMail()) 
	       {
	          isSucess= true;
	          emailstatus="SENT";
	          log.debug("mail send sucessfully for "+type+" to:"+toEmail+" with filename:"+filename);
	       }
	       else
	       {
	          emailstatus="NOTSENT";
	          log.debug("mail send failed for "+type+" to:"+toEmail+" with filename:"+filename+" message "+esu.getErrorMsg());
	       }	
		
			// Order must match the positions mailHistory reads; remarks stays empty and the error
			// text comes from emailSendutility for both outcomes.
			ArrayList<String> mailhistory=new ArrayList<>();
			mailhistory.add(_uuid);
			mailhistory.add(touser);
			mailhistory.add(toEmail);
			mailhistory.add(fromuser);
			mailhistory.add(filepath);
			mailhistory.add(filename);
			mailhistory.add(fileCreateTime);
			mailhistory.add(emailstatus);
			mailhistory.add(esu.getErrorMsg());
			mailhistory.add("");
			mailhistory.add(type);
			
       // History goes over the switch connection, while the caller writes the try count over the
       // billing connection, so the two writes are independent and either may fail alone.
       mailHistory(switchConn,mailhistory);
		}catch (Exception e) {
			log.error("exception to initiate mail:"+e);
		}
        return isSucess;
    }
   
   /**
    * Loads the vmacs extension and its mapped DID into the shared ext and did fields. The left
    * join gives an empty did when no mapping exists; several rows leave the last one read; no rows
    * or an SQL error leave both fields as they were, initially empty.
    */
   private static void getExt_Didvmacs(Connection conn)
   {
		String qry="";
		PreparedStatement query=null;
		ResultSet rs=null;
		int count=0;
		
		try {
			qry="select extension,did_number from pbx.extensions a left join pbx.didmapping b on a.extension=b.ext_number where extension_type='vmacs'";	
			query=conn.prepareStatement(qry);
			rs=query.executeQuery();
			
			while(rs.next())
			 {
				count=count+1;
				ext=rs.getString("extension")!=null?rs.getString("extension"):"";
				did=rs.getString("did_number")!=null?rs.getString("did_number"):"";
			 }
			if(count==0)
				log.debug("No extension exists of type vmacs");
				
		} catch (SQLException e) {
			log.error("Exception at getExt_Didvmacs error:"+e.getMessage());
		}
		finally
		{
			try {
				if(query!=null)
					query.close();
				if(rs!=null)
					rs.close();
			} catch (Exception e) {
				log.error("Exception at getExt_Didvmacs error:"+e.getMessage());
			}
		}
   }
   
   /**
    * Builds and sends a MIME message over the given session: headers, sender and reply-to, UTF-8
    * subject, comma-separated To, CC and BCC lists, and a multipart body holding the text and,
    * when attachmentPath is non-empty, the file. Returns true only when Transport.send completes;
    * any exception is logged and gives false.
    */
   private boolean sendMail(Session session, String fromEmail, String toMail, String mailbody, String subject,String attachmentPath,String attachmentName,String ccemail,String bccemail) {
    	
   	boolean isSent = false;
   	
       try {
          MimeMessage msg = new MimeMessage(session);
          //set message headers
          msg.addHeader("Content-type", "text/HTML; charset=UTF-8");
          msg.addHeader("format", "flowed");
          msg.addHeader("Content-Transfer-Encoding", "8bit");
          msg.setFrom(new InternetAddress(fromEmail));
          msg.setReplyTo(InternetAddress.parse(fromEmail, false));
          msg.setSubject(subject, "UTF-8");
          msg.setSentDate(new Date(0));
          // split with limit -1 keeps trailing empty entries, so a,b, yields three entries; a
          // single entry goes through InternetAddress.parse in non-strict mode instead.
          String[] tomailclient=toMail.split(",",-1);
			
			if (tomailclient.length > 1) {
				InternetAddress[] sendTo = new InternetAddress[tomailclient.length];
				for (int i = 0; i < tomailclient.length; i++)
					sendTo[i] = new InternetAddress(tomailclient[i]);

				msg.setRecipients(Message.RecipientType.TO, sendTo);
			} else
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toMail, false));

			// CC and BCC are set only when their lists are non-empty, with the same one-or-many
			// handling as To.
			if(!ccemail.isEmpty()) {	
				String[] ccmailClient = ccemail.split(",", -1);
				if (ccmailClient.length > 1) {
					InternetAddress[] ccsendTo = new InternetAddress[ccmailClient.length];
					for (int i = 0; i < ccmailClient.length; i++)
						ccsendTo[i] = new InternetAddress(ccmailClient[i]);

					msg.setRecipients(Message.RecipientType.CC, ccsendTo);
				} else
					msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccemail, false));
			}

			if(!bccemail.isEmpty()) {	
				String[] bccmailClient = bccemail.split(",", -1);
				if (bccmailClient.length > 1) {
					InternetAddress[] bccsendTo = new InternetAddress[bccmailClient.length];
					for (int i = 0; i < bccmailClient.length; i++)
						bccsendTo[i] = new InternetAddress(bccmailClient[i]);

					msg.setRecipients(Message.RecipientType.BCC, bccsendTo);
				} else
					msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccemail, false));
			}
			
           /*Multipart*/
           if (!attachmentPath.isEmpty()) {
               //Add attachment
               BodyPart messageBodyPart = new MimeBodyPart();

               // Fill the message
				messageBodyPart.setText(mailbody);
               // Create a multipart message for attachment
               Multipart multipart = new MimeMultipart();

				// Set text message part
				multipart.addBodyPart(messageBodyPart);

               // Second part is attachment
               messageBodyPart = new MimeBodyPart();
               // FileDataSource reads the file when the message is written out, so a missing file
               // surfaces as an exception from Transport.send and a false result.
               DataSource source = new FileDataSource(attachmentPath);
               messageBodyPart.setDataHandler(new DataHandler(source));
               // The attachment carries attachmentName in the mail, independent of the file's own
               // name on disk.
               messageBodyPart.setFileName(attachmentName);
               multipart.addBodyPart(messageBodyPart);
               // Send the complete message parts
               msg.setContent(multipart);

				} else {
               // Without an attachment the body is still sent as a one-part multipart.
               BodyPart messageBodyPart = new MimeBodyPart();

               // Fill the message
				messageBodyPart.setText(mailbody);
               // Create a multipart message
               Multipart multipart = new MimeMultipart();

				// Set text message part
				multipart.addBodyPart(messageBodyPart);

               msg.setContent(multipart);
           }
           //EMail Sending Code
           Transport.send(msg);
           // Reached only if Transport.send returned without throwing.
           isSent = true;
       } catch (Exception e) {
        	log.error("Email faild due to reason:" + e.getMessage());
       }
       return isSent;
		}
    
}
