<?xml version="1.0" encoding="UTF-8"?>
<!-- Stands in for the station-list feed at http://feed.example/xmlfeed.php; standin.FeedServer serves this file.
     1001 is the stand-in station (standin.StationServer, control 4525, audio 4524); nothing listens on the ports of 1002, 1003 and 1004. -->
<DralaFenList>
	<Radio>
		<OrbId>1001</OrbId>
		<Online>True</Online>
		<ServerName>XX1STA Stand-in Station</ServerName>
		<RadioName>Yaesu FT-991A</RadioName>
		<Country>Germany</Country>
		<City>Berlin</City>
		<State>Berlin</State>
		<Location>Berlin, Germany</Location>
		<Grid>JO62QM</Grid>
		<Message>HF, 6 m, 2 m and 70 cm, rotator, amplifier and antenna switch. Please log in with your user name and password.</Message>
		<Security>Password</Security>
		<CanListen>1</CanListen>
		<CanTransmit>1</CanTransmit>
		<Domain>localhost</Domain>
		<Port>4525</Port>
		<VoipPort>4524</VoipPort>
		<VoipEnabled>True</VoipEnabled>
		<ProxyHost></ProxyHost>
		<AudioType>Speex</AudioType>
	</Radio>
	<Radio>
		<OrbId>1002</OrbId>
		<Online>True</Online>
		<ServerName>XX2HIL Hilltop Remote</ServerName>
		<RadioName>Icom IC-7300</RadioName>
		<Country>Canada</Country>
		<City>Ottawa</City>
		<State>Ontario</State>
		<Location>Ottawa, Canada</Location>
		<Grid>FN25DK</Grid>
		<Message>100 W into a tribander on a hill &amp; a dipole for 40/80 m.</Message>
		<Security>Password</Security>
		<CanListen>1</CanListen>
		<CanTransmit>1</CanTransmit>
		<Domain>localhost</Domain>
		<Port>4535</Port>
		<VoipPort>4534</VoipPort>
		<VoipEnabled>True</VoipEnabled>
		<ProxyHost></ProxyHost>
		<AudioType>Speex</AudioType>
	</Radio>
	<Radio>
		<OrbId>1003</OrbId>
		<Online>True</Online>
		<ServerName>XX3TKY Tokyo Club Station</ServerName>
		<RadioName>Icom IC-7610</RadioName>
		<Country>Japan</Country>
		<City>Tokyo</City>
		<State>Tokyo</State>
		<Location>Tokyo, Japan</Location>
		<Grid>PM95UQ</Grid>
		<Message>Listen only for guests.</Message>
		<Security>Password</Security>
		<CanListen>1</CanListen>
		<CanTransmit>0</CanTransmit>
		<Domain>localhost</Domain>
		<Port>4545</Port>
		<VoipPort>4544</VoipPort>
		<VoipEnabled>True</VoipEnabled>
		<ProxyHost></ProxyHost>
		<AudioType>Speex</AudioType>
	</Radio>
	<Radio>
		<OrbId>1004</OrbId>
		<Online>False</Online>
		<ServerName>XX4PER Perth Remote</ServerName>
		<RadioName>Elecraft K3</RadioName>
		<Country>Australia</Country>
		<City>Perth</City>
		<State>Western Australia</State>
		<Location>Perth, Australia</Location>
		<Grid>OF78WB</Grid>
		<Message>Off the air until the antenna is repaired.</Message>
		<Security>Password</Security>
		<CanListen>1</CanListen>
		<CanTransmit>0</CanTransmit>
		<Domain>localhost</Domain>
		<Port>4555</Port>
		<VoipPort>4554</VoipPort>
		<VoipEnabled>False</VoipEnabled>
		<ProxyHost></ProxyHost>
		<AudioType>Speex</AudioType>
	</Radio>
</DralaFenList>
