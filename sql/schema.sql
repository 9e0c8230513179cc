-- Tables and columns read and written by the four services, in the database "switch".
create schema if not exists pbx;
create schema if not exists billing;
create schema if not exists uc;
create schema if not exists users;

-- shared
create table pbx.extensions (
	extension varchar(50) primary key,
	name varchar(100),
	rlucode varchar(20),
	extension_type varchar(20),
	emailid varchar(200)
);

create table pbx.m_systemconfigs (
	maxtry_callback integer,
	noofoldday_callback integer,
	systemcallingnum varchar(50),
	remaindercallconnectto varchar(50),
	voicemessage_remaindertime integer,
	noofoldday_email integer,
	maxtry_email integer
);

create table pbx.m_control_rluserver (
	rlucode varchar(20),
	rlustatus boolean,
	currentstatus varchar(20),
	ctrlwithcurrentserver boolean,
	virtualip varchar(50),
	ipaddress varchar(50),
	sgwip varchar(50),
	routerid integer,
	msf_sgwip varchar(50),
	msf_sgwip_port integer
);

create table pbx.m_vipmaster (
	id serial primary key,
	officeext varchar(50),
	name varchar(100),
	phone varchar(50)
);

-- callbackservice
create table pbx.t_callback (
	id serial primary key,
	fromuser varchar(50),
	touser varchar(50),
	nooftry integer not null default 0,
	callbackdummynumber varchar(50),
	expired boolean not null default false,
	waitforactivity boolean not null default false,
	createdon timestamp not null default now()
);

create table pbx.m_rlufailovergateway (
	rlucode varchar(20),
	servercode varchar(20),
	failovergateway varchar(100)
);

create table pbx.t_cdr (
	coral_dialid integer,
	coral_app varchar(50),
	billsec integer,
	bleg_uuid varchar(64),
	nooftry integer,
	start_stamp timestamp
);

create table basic_calls (
	cid_num varchar(50),
	b_dest varchar(50),
	dest varchar(50)
);

-- conferenceDialing
create table pbx.m_nodeconfiguration (
	servercode varchar(20),
	ipaddress varchar(50)
);

create table pbx.m_conferenceroom (
	id serial primary key,
	roomname varchar(50),
	maxparticipants varchar(10)
);

create table pbx.t_configureconferencer (
	id serial primary key,
	roomid integer,
	accesscode varchar(50),
	scheduleddate date,
	fromtime time,
	totime time,
	active boolean not null default true,
	dialerassisted integer not null default 0,
	meetmeconference integer not null default 0,
	retrycount integer not null default 1,
	retrydelay integer not null default 0,
	recording integer not null default 0,
	nameannouncementrequired integer not null default 0,
	rptt integer not null default 0,
	coral_conf_greetings_path varchar(255)
);

create table pbx.t_conferenceparticipant (
	id serial primary key,
	t_configureconferencerid integer,
	accesscode varchar(50),
	extensions varchar(50),
	participantname varchar(100),
	ismoderatorrecord integer not null default 0,
	nooftry integer not null default 0,
	dialed boolean not null default false,
	remainderdial boolean not null default false,
	createdon timestamp not null default now()
);

-- ocblf
create table pbx.v_ocblf (
	extension varchar(50),
	blf varchar(50),
	callqueue varchar(50)
);

create table pbx.t_ocblfstate (
	blf varchar(50) primary key,
	laststate varchar(20)
);

create table channels (
	uuid varchar(64),
	application varchar(50),
	application_data varchar(255),
	dest varchar(50)
);

-- utilityEmailServer
create table pbx.m_conferenceremailtext (
	type varchar(20),
	subject varchar(255),
	emailgreeting text,
	emailbody text,
	emailsignature text
);

create table pbx.emaildetails (
	id serial primary key,
	type varchar(20),
	issent boolean not null default false,
	createdtime timestamp not null default now(),
	uuid varchar(64),
	cli varchar(50),
	cid_name varchar(100),
	codetype varchar(50),
	location varchar(100),
	emailid varchar(255),
	emailcc varchar(255),
	emailbcc varchar(255),
	fromuser varchar(100),
	touser varchar(100),
	participant varchar(100),
	accesscode varchar(50),
	conferencepassword varchar(50),
	meetingdate date,
	meetingfromtime time,
	meetingtotime time,
	mailsubject varchar(255),
	attatchmentpath varchar(255),
	attatchmentname varchar(255),
	remarks varchar(255)
);

create table billing.t_reportschedulehistory (
	id serial primary key,
	reporttype varchar(50),
	reportname varchar(100),
	reportgroup varchar(50),
	reportfrom varchar(50),
	reportto varchar(50),
	trigger_name varchar(100),
	emailrecepient varchar(255),
	emailcc varchar(255),
	emailbcc varchar(255),
	reportfilepath varchar(255),
	isemailsent boolean not null default false,
	createdon timestamp not null default now()
);

create table voicemail_msgs (
	uuid varchar(64) primary key,
	username varchar(50),
	created_epoch bigint,
	cid_name varchar(100),
	cid_number varchar(50),
	file_path varchar(255),
	mailsent integer not null default 0,
	nooftry integer not null default 0
);

create table pbx.t_sendfaxprogress (
	caller_unique_id varchar(64),
	caller_destination_number varchar(50),
	caller_orig_caller_id_number varchar(50),
	variable_fax_filename varchar(255),
	variable_coral_app varchar(50),
	event_date_local timestamp,
	mailsent varchar(10),
	nooftry integer not null default 0
);

create table uc.m_userextensiontagging (
	loginid varchar(50),
	extensions varchar(50)
);

create table users.m_users (
	loginid varchar(50) primary key,
	firstname varchar(100),
	emailid varchar(255)
);

create table pbx.didmapping (
	ext_number varchar(50),
	did_number varchar(50)
);

create table pbx.t_emailserverhistory (
	recordcreatedby varchar(50),
	uuid varchar(64),
	touser varchar(100),
	toemail varchar(255),
	fromuser varchar(100),
	attatchmentpath varchar(255),
	attatchmentname varchar(255),
	attatchmentcreatedtime timestamp,
	status varchar(20),
	errormesage text,
	remarks varchar(255),
	type varchar(20)
);
