/*
 * Builds and sends one MIME email through a caller-supplied JavaMail session. The constructor
 * captures the sender, the recipients, the body, the subject and an optional attachment, and
 * sendMail assembles them into a multipart message that it hands to Transport. The outcome is
 * reported two ways: the boolean that sendMail returns, and the message it stores for getErrorMsg.
 * That message is empty after a success and is "Error:" plus the exception text after a failure.
 */
package obdavio;

import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class emailSendutility
{
	/**
	 * Transport.send picks up this session through the message built on it, so its properties
	 * decide how the mail is delivered.
	 */
	private Session session = null;
	private String fromEmail;
	private String toMail;
	private String mailbody;
	private String subject;
	private String attachmentPath;
	private String attachmentName;
	private String errorMsg;
	private String ccemail;
	private String bccemail;

	/**
	 * Every argument is stored as given. An empty cc, bcc or attachment path means "none", but a
	 * null one makes sendMail throw on isEmpty, and sendMail reports that as a failed send.
	 */
	emailSendutility(Session mailSession,String fromemail,String tomail,String mailBody,String mailSubject,String attatchmentpath,String attachmentname,String ccEmail,String bccEmail)
	{
		session = mailSession;
		fromEmail = fromemail;
		toMail = tomail;
		mailbody = mailBody;
		subject = mailSubject;
		attachmentPath = attatchmentpath;
		attachmentName = attachmentname;
		ccemail = ccEmail;
		bccemail = bccEmail;
	}
	public boolean sendMail()
	{
		boolean isSent = false;
		try 
		{
			MimeMessage msg = new MimeMessage(session);
			msg.addHeader("Content-type", "text/HTML; charset=UTF-8");
			msg.addHeader("format", "flowed");
			msg.addHeader("Content-Transfer-Encoding", "8bit"); 
			msg.setFrom(new InternetAddress(fromEmail));
			// Replies are directed to the same address as the sender.
			msg.setReplyTo(InternetAddress.parse(fromEmail, false));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			
			// A split limit of -1 keeps trailing empty entries, so "a@x,b@x," yields three
			// elements and the last one is empty. The elements are not trimmed before they are
			// parsed.
			String tomailclient[] = this.toMail.split(",", -1);
			// Two or more entries are each parsed by the InternetAddress constructor. A single
			// entry goes through InternetAddress.parse with strict set to false, which accepts
			// looser syntax.
			if(tomailclient.length>1)
			{
				InternetAddress[] sendTo = new InternetAddress[tomailclient.length];
			    for (int i = 0; i < tomailclient.length; i++) 
			    {
			    	sendTo[i] = new InternetAddress(tomailclient[i]);
			    }
			    msg.setRecipients(Message.RecipientType.TO, sendTo);
			}
			else
			    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toMail,false));
			
			// CC is set only when non-empty, and it follows the same split rule as the TO list.
			if(!ccemail.isEmpty())
			{
				String ccmailClient[] = this.ccemail.split(",", -1);
				if(ccmailClient.length>1)
				{
					InternetAddress[] ccsendTo = new InternetAddress[ccmailClient.length];
				    for (int i = 0; i < ccmailClient.length; i++) 
				    {
				    	ccsendTo[i] = new InternetAddress(ccmailClient[i]);
				    }
				    msg.setRecipients(Message.RecipientType.CC, ccsendTo);
				}
				else
				    msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccemail, false));
			}
			// BCC follows the same rule as CC.
			if(!bccemail.isEmpty())
			{
				String bccmailClient[] = this.bccemail.split(",", -1);
				if(bccmailClient.length>1)
				{
					InternetAddress[] bccsendTo = new InternetAddress[bccmailClient.length];
				    for (int i = 0; i < bccmailClient.length; i++) 
				    {
				    	bccsendTo[i] = new InternetAddress(bccmailClient[i]);
				    }
				    msg.setRecipients(Message.RecipientType.BCC, bccsendTo);
				}
				else
				    msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccemail, false));
			}
			//allow multiple email ids and cc and bcc
			
			if(!attachmentPath.isEmpty())
			{
				// Create the message part 
				BodyPart messageBodyPart = new MimeBodyPart();
		
				// Fill the message
				messageBodyPart.setText(mailbody);
		
				// Create a multipar message
				Multipart multipart = new MimeMultipart();
		
				// Set text message part
				multipart.addBodyPart(messageBodyPart);
		
				// Part two is attachment
				messageBodyPart = new MimeBodyPart();
				// The file is not opened here. It is read when the message is written out during
				// Transport.send, so a missing file fails the send and is reported through
				// errorMsg.
				DataSource source = new FileDataSource(attachmentPath);
				messageBodyPart.setDataHandler(new DataHandler(source));
				// The name recipients see comes from attachmentName, independent of the file name
				// in the path.
				messageBodyPart.setFileName(attachmentName);
				multipart.addBodyPart(messageBodyPart);
		
				// Send the complete message parts
				msg.setContent(multipart);
			}
			else
			{
				// Create the message part 
				BodyPart messageBodyPart = new MimeBodyPart();
		
				// Fill the message
				messageBodyPart.setText(mailbody);
		
				// Create a multipar message
				Multipart multipart = new MimeMultipart();
		
				// Set text message part
				multipart.addBodyPart(messageBodyPart);
		
				// Even without an attachment, the body is wrapped in a one-part multipart, so the
				// text part has the same structure in both branches.
				msg.setContent(multipart);
			}
			Transport.send(msg);
			this.setErrorMsg("");
			isSent = true;
		}
		catch (Exception e) 
		{
			// Any failure ends up here, including bad addresses and null fields, and isSent stays
			// false.
			this.setErrorMsg("Error:"+e.getMessage());
			System.out.println("Email faild due to reason:"+e.getMessage());
		}
		return isSent;
	}
	/**
	 * This returns null until sendMail has run at least once.
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
