/*
 * Turns a latitude and longitude into a tz zone id by a nearest-neighbour search over the ZONES
 * table. On first use, points() parses each entry's coordinates with degrees() and stores them as
 * unit vectors from unitVector() in sPoints, at the same index as the entry.
 * latLngToTimezoneString converts the query point the same way, keeps the entry at the smallest
 * squared straight-line distance and returns the text after the space. ZONES and sPoints must stay
 * index-aligned, and every entry must be a sign, the latitude, a second sign, the longitude, one
 * space and the id.
 */
package com.velnovex.utils;

/**
 * Finds the time zone of a place: the zone of the nearest city on the globe among the reference
 * cities of the tz database's zone.tab (one per zone and country) and further large cities of
 * wide zones. Near a zone border this can pick the neighbouring zone; it is meant for setting up
 * astro timers, where the zone gives the raw offset and whether daylight saving applies.
 */
public class TimezoneMapper {

    // "<ISO 6709 latitude and longitude> <zone id>", as in zone.tab (without America/Coyhaique,
    // which older tz data lacks).
    private static final String[] ZONES = {
            "+4230+00131 Europe/Andorra", "+2518+05518 Asia/Dubai", "+3431+06912 Asia/Kabul",
            "+1703-06148 America/Antigua", "+1812-06304 America/Anguilla",
            "+4120+01950 Europe/Tirane", "+4011+04430 Asia/Yerevan", "-0848+01314 Africa/Luanda",
            "-7750+16636 Antarctica/McMurdo", "-6617+11031 Antarctica/Casey",
            "-6835+07758 Antarctica/Davis", "-6640+14001 Antarctica/DumontDUrville",
            "-6736+06253 Antarctica/Mawson", "-6448-06406 Antarctica/Palmer",
            "-6734-06808 Antarctica/Rothera", "-690022+0393524 Antarctica/Syowa",
            "-720041+0023206 Antarctica/Troll", "-7824+10654 Antarctica/Vostok",
            "-3436-05827 America/Argentina/Buenos_Aires",
            "-3124-06411 America/Argentina/Cordoba", "-2447-06525 America/Argentina/Salta",
            "-2411-06518 America/Argentina/Jujuy", "-2649-06513 America/Argentina/Tucuman",
            "-2828-06547 America/Argentina/Catamarca", "-2926-06651 America/Argentina/La_Rioja",
            "-3132-06831 America/Argentina/San_Juan", "-3253-06849 America/Argentina/Mendoza",
            "-3319-06621 America/Argentina/San_Luis",
            "-5138-06913 America/Argentina/Rio_Gallegos",
            "-5448-06818 America/Argentina/Ushuaia", "-1416-17042 Pacific/Pago_Pago",
            "+4813+01620 Europe/Vienna", "-3133+15905 Australia/Lord_Howe",
            "-5430+15857 Antarctica/Macquarie", "-4253+14719 Australia/Hobart",
            "-3749+14458 Australia/Melbourne", "-3352+15113 Australia/Sydney",
            "-3157+14127 Australia/Broken_Hill", "-2728+15302 Australia/Brisbane",
            "-2016+14900 Australia/Lindeman", "-3455+13835 Australia/Adelaide",
            "-1228+13050 Australia/Darwin", "-3157+11551 Australia/Perth",
            "-3143+12852 Australia/Eucla", "+1230-06958 America/Aruba",
            "+6006+01957 Europe/Mariehamn", "+4023+04951 Asia/Baku",
            "+4352+01825 Europe/Sarajevo", "+1306-05937 America/Barbados",
            "+2343+09025 Asia/Dhaka", "+5050+00420 Europe/Brussels",
            "+1222-00131 Africa/Ouagadougou", "+4241+02319 Europe/Sofia",
            "+2623+05035 Asia/Bahrain", "-0323+02922 Africa/Bujumbura",
            "+0629+00237 Africa/Porto-Novo", "+1753-06251 America/St_Barthelemy",
            "+3217-06446 Atlantic/Bermuda", "+0456+11455 Asia/Brunei",
            "-1630-06809 America/La_Paz", "+120903-0681636 America/Kralendijk",
            "-0351-03225 America/Noronha", "-0127-04829 America/Belem",
            "-0343-03830 America/Fortaleza", "-0803-03454 America/Recife",
            "-0712-04812 America/Araguaina", "-0940-03543 America/Maceio",
            "-1259-03831 America/Bahia", "-2332-04637 America/Sao_Paulo",
            "-2027-05437 America/Campo_Grande", "-1535-05605 America/Cuiaba",
            "-0226-05452 America/Santarem", "-0846-06354 America/Porto_Velho",
            "+0249-06040 America/Boa_Vista", "-0308-06001 America/Manaus",
            "-0640-06952 America/Eirunepe", "-0958-06748 America/Rio_Branco",
            "+2505-07721 America/Nassau", "+2728+08939 Asia/Thimphu",
            "-2439+02555 Africa/Gaborone", "+5354+02734 Europe/Minsk",
            "+1730-08812 America/Belize", "+4734-05243 America/St_Johns",
            "+4439-06336 America/Halifax", "+4612-05957 America/Glace_Bay",
            "+4606-06447 America/Moncton", "+5320-06025 America/Goose_Bay",
            "+5125-05707 America/Blanc-Sablon", "+4339-07923 America/Toronto",
            "+6344-06828 America/Iqaluit", "+484531-0913718 America/Atikokan",
            "+4953-09709 America/Winnipeg", "+744144-0944945 America/Resolute",
            "+624900-0920459 America/Rankin_Inlet", "+5024-10439 America/Regina",
            "+5017-10750 America/Swift_Current", "+5333-11328 America/Edmonton",
            "+690650-1050310 America/Cambridge_Bay", "+682059-1334300 America/Inuvik",
            "+4906-11631 America/Creston", "+5546-12014 America/Dawson_Creek",
            "+5848-12242 America/Fort_Nelson", "+6043-13503 America/Whitehorse",
            "+6404-13925 America/Dawson", "+4916-12307 America/Vancouver",
            "-1210+09655 Indian/Cocos", "-0418+01518 Africa/Kinshasa",
            "-1140+02728 Africa/Lubumbashi", "+0422+01835 Africa/Bangui",
            "-0416+01517 Africa/Brazzaville", "+4723+00832 Europe/Zurich",
            "+0519-00402 Africa/Abidjan", "-2114-15946 Pacific/Rarotonga",
            "-3327-07040 America/Santiago", "-5309-07055 America/Punta_Arenas",
            "-2709-10926 Pacific/Easter", "+0403+00942 Africa/Douala",
            "+3114+12128 Asia/Shanghai", "+4348+08735 Asia/Urumqi", "+0436-07405 America/Bogota",
            "+0956-08405 America/Costa_Rica", "+2308-08222 America/Havana",
            "+1455-02331 Atlantic/Cape_Verde", "+1211-06900 America/Curacao",
            "-1025+10543 Indian/Christmas", "+3510+03322 Asia/Nicosia",
            "+3507+03357 Asia/Famagusta", "+5005+01426 Europe/Prague",
            "+5230+01322 Europe/Berlin", "+4742+00841 Europe/Busingen",
            "+1136+04309 Africa/Djibouti", "+5540+01235 Europe/Copenhagen",
            "+1518-06124 America/Dominica", "+1828-06954 America/Santo_Domingo",
            "+3647+00303 Africa/Algiers", "-0210-07950 America/Guayaquil",
            "-0054-08936 Pacific/Galapagos", "+5925+02445 Europe/Tallinn",
            "+3003+03115 Africa/Cairo", "+2709-01312 Africa/El_Aaiun",
            "+1520+03853 Africa/Asmara", "+4024-00341 Europe/Madrid", "+3553-00519 Africa/Ceuta",
            "+2806-01524 Atlantic/Canary", "+0902+03842 Africa/Addis_Ababa",
            "+6010+02458 Europe/Helsinki", "-1808+17825 Pacific/Fiji",
            "-5142-05751 Atlantic/Stanley", "+0725+15147 Pacific/Chuuk",
            "+0658+15813 Pacific/Pohnpei", "+0519+16259 Pacific/Kosrae",
            "+6201-00646 Atlantic/Faroe", "+4852+00220 Europe/Paris",
            "+0023+00927 Africa/Libreville", "+513030-0000731 Europe/London",
            "+1203-06145 America/Grenada", "+4143+04449 Asia/Tbilisi",
            "+0456-05220 America/Cayenne", "+492717-0023210 Europe/Guernsey",
            "+0533-00013 Africa/Accra", "+3608-00521 Europe/Gibraltar",
            "+6411-05144 America/Nuuk", "+7646-01840 America/Danmarkshavn",
            "+7029-02158 America/Scoresbysund", "+7634-06847 America/Thule",
            "+1328-01639 Africa/Banjul", "+0931-01343 Africa/Conakry",
            "+1614-06132 America/Guadeloupe", "+0345+00847 Africa/Malabo",
            "+3758+02343 Europe/Athens", "-5416-03632 Atlantic/South_Georgia",
            "+1438-09031 America/Guatemala", "+1328+14445 Pacific/Guam",
            "+1151-01535 Africa/Bissau", "+0648-05810 America/Guyana",
            "+2217+11409 Asia/Hong_Kong", "+1406-08713 America/Tegucigalpa",
            "+4548+01558 Europe/Zagreb", "+1832-07220 America/Port-au-Prince",
            "+4730+01905 Europe/Budapest", "-0610+10648 Asia/Jakarta",
            "-0002+10920 Asia/Pontianak", "-0507+11924 Asia/Makassar",
            "-0232+14042 Asia/Jayapura", "+5320-00615 Europe/Dublin",
            "+314650+0351326 Asia/Jerusalem", "+5409-00428 Europe/Isle_of_Man",
            "+2232+08822 Asia/Kolkata", "-0720+07225 Indian/Chagos", "+3321+04425 Asia/Baghdad",
            "+3540+05126 Asia/Tehran", "+6409-02151 Atlantic/Reykjavik",
            "+4154+01229 Europe/Rome", "+491101-0020624 Europe/Jersey",
            "+175805-0764736 America/Jamaica", "+3157+03556 Asia/Amman",
            "+353916+1394441 Asia/Tokyo", "-0117+03649 Africa/Nairobi",
            "+4254+07436 Asia/Bishkek", "+1133+10455 Asia/Phnom_Penh",
            "+0125+17300 Pacific/Tarawa", "-0247-17143 Pacific/Kanton",
            "+0152-15720 Pacific/Kiritimati", "-1141+04316 Indian/Comoro",
            "+1718-06243 America/St_Kitts", "+3901+12545 Asia/Pyongyang",
            "+3733+12658 Asia/Seoul", "+2920+04759 Asia/Kuwait", "+1918-08123 America/Cayman",
            "+4315+07657 Asia/Almaty", "+4448+06528 Asia/Qyzylorda", "+5312+06337 Asia/Qostanay",
            "+5017+05710 Asia/Aqtobe", "+4431+05016 Asia/Aqtau", "+4707+05156 Asia/Atyrau",
            "+5113+05121 Asia/Oral", "+1758+10236 Asia/Vientiane", "+3353+03530 Asia/Beirut",
            "+1401-06100 America/St_Lucia", "+4709+00931 Europe/Vaduz",
            "+0656+07951 Asia/Colombo", "+0618-01047 Africa/Monrovia",
            "-2928+02730 Africa/Maseru", "+5441+02519 Europe/Vilnius",
            "+4936+00609 Europe/Luxembourg", "+5657+02406 Europe/Riga",
            "+3254+01311 Africa/Tripoli", "+3339-00735 Africa/Casablanca",
            "+4342+00723 Europe/Monaco", "+4700+02850 Europe/Chisinau",
            "+4226+01916 Europe/Podgorica", "+1804-06305 America/Marigot",
            "-1855+04731 Indian/Antananarivo", "+0709+17112 Pacific/Majuro",
            "+0905+16720 Pacific/Kwajalein", "+4159+02126 Europe/Skopje",
            "+1239-00800 Africa/Bamako", "+1647+09610 Asia/Yangon",
            "+4755+10653 Asia/Ulaanbaatar", "+4801+09139 Asia/Hovd",
            "+221150+1133230 Asia/Macau", "+1512+14545 Pacific/Saipan",
            "+1436-06105 America/Martinique", "+1806-01557 Africa/Nouakchott",
            "+1643-06213 America/Montserrat", "+3554+01431 Europe/Malta",
            "-2010+05730 Indian/Mauritius", "+0410+07330 Indian/Maldives",
            "-1547+03500 Africa/Blantyre", "+1924-09909 America/Mexico_City",
            "+2105-08646 America/Cancun", "+2058-08937 America/Merida",
            "+2540-10019 America/Monterrey", "+2550-09730 America/Matamoros",
            "+2838-10605 America/Chihuahua", "+3144-10629 America/Ciudad_Juarez",
            "+2934-10425 America/Ojinaga", "+2313-10625 America/Mazatlan",
            "+2048-10515 America/Bahia_Banderas", "+2904-11058 America/Hermosillo",
            "+3232-11701 America/Tijuana", "+0310+10142 Asia/Kuala_Lumpur",
            "+0133+11020 Asia/Kuching", "-2558+03235 Africa/Maputo",
            "-2234+01706 Africa/Windhoek", "-2216+16627 Pacific/Noumea",
            "+1331+00207 Africa/Niamey", "-2903+16758 Pacific/Norfolk",
            "+0627+00324 Africa/Lagos", "+1209-08617 America/Managua",
            "+5222+00454 Europe/Amsterdam", "+5955+01045 Europe/Oslo",
            "+2743+08519 Asia/Kathmandu", "-0031+16655 Pacific/Nauru",
            "-1901-16955 Pacific/Niue", "-3652+17446 Pacific/Auckland",
            "-4357-17633 Pacific/Chatham", "+2336+05835 Asia/Muscat",
            "+0858-07932 America/Panama", "-1203-07703 America/Lima",
            "-1732-14934 Pacific/Tahiti", "-0900-13930 Pacific/Marquesas",
            "-2308-13457 Pacific/Gambier", "-0930+14710 Pacific/Port_Moresby",
            "-0613+15534 Pacific/Bougainville", "+143512+1205804 Asia/Manila",
            "+2452+06703 Asia/Karachi", "+5215+02100 Europe/Warsaw",
            "+4703-05620 America/Miquelon", "-2504-13005 Pacific/Pitcairn",
            "+182806-0660622 America/Puerto_Rico", "+3130+03428 Asia/Gaza",
            "+313200+0350542 Asia/Hebron", "+3843-00908 Europe/Lisbon",
            "+3238-01654 Atlantic/Madeira", "+3744-02540 Atlantic/Azores",
            "+0720+13429 Pacific/Palau", "-2516-05740 America/Asuncion",
            "+2517+05132 Asia/Qatar", "-2052+05528 Indian/Reunion",
            "+4426+02606 Europe/Bucharest", "+4450+02030 Europe/Belgrade",
            "+5443+02030 Europe/Kaliningrad", "+554521+0373704 Europe/Moscow",
            "+4457+03406 Europe/Simferopol", "+5836+04939 Europe/Kirov",
            "+4844+04425 Europe/Volgograd", "+4621+04803 Europe/Astrakhan",
            "+5134+04602 Europe/Saratov", "+5420+04824 Europe/Ulyanovsk",
            "+5312+05009 Europe/Samara", "+5651+06036 Asia/Yekaterinburg",
            "+5500+07324 Asia/Omsk", "+5502+08255 Asia/Novosibirsk", "+5322+08345 Asia/Barnaul",
            "+5630+08458 Asia/Tomsk", "+5345+08707 Asia/Novokuznetsk",
            "+5601+09250 Asia/Krasnoyarsk", "+5216+10420 Asia/Irkutsk", "+5203+11328 Asia/Chita",
            "+6200+12940 Asia/Yakutsk", "+623923+1353314 Asia/Khandyga",
            "+4310+13156 Asia/Vladivostok", "+643337+1431336 Asia/Ust-Nera",
            "+5934+15048 Asia/Magadan", "+4658+14242 Asia/Sakhalin",
            "+6728+15343 Asia/Srednekolymsk", "+5301+15839 Asia/Kamchatka",
            "+6445+17729 Asia/Anadyr", "-0157+03004 Africa/Kigali", "+2438+04643 Asia/Riyadh",
            "-0932+16012 Pacific/Guadalcanal", "-0440+05528 Indian/Mahe",
            "+1536+03232 Africa/Khartoum", "+5920+01803 Europe/Stockholm",
            "+0117+10351 Asia/Singapore", "-1555-00542 Atlantic/St_Helena",
            "+4603+01431 Europe/Ljubljana", "+7800+01600 Arctic/Longyearbyen",
            "+4809+01707 Europe/Bratislava", "+0830-01315 Africa/Freetown",
            "+4355+01228 Europe/San_Marino", "+1440-01726 Africa/Dakar",
            "+0204+04522 Africa/Mogadishu", "+0550-05510 America/Paramaribo",
            "+0451+03137 Africa/Juba", "+0020+00644 Africa/Sao_Tome",
            "+1342-08912 America/El_Salvador", "+180305-0630250 America/Lower_Princes",
            "+3330+03618 Asia/Damascus", "-2618+03106 Africa/Mbabane",
            "+2128-07108 America/Grand_Turk", "+1207+01503 Africa/Ndjamena",
            "-492110+0701303 Indian/Kerguelen", "+0608+00113 Africa/Lome",
            "+1345+10031 Asia/Bangkok", "+3835+06848 Asia/Dushanbe",
            "-0922-17114 Pacific/Fakaofo", "-0833+12535 Asia/Dili", "+3757+05823 Asia/Ashgabat",
            "+3648+01011 Africa/Tunis", "-210800-1751200 Pacific/Tongatapu",
            "+4101+02858 Europe/Istanbul", "+1039-06131 America/Port_of_Spain",
            "-0831+17913 Pacific/Funafuti", "+2503+12130 Asia/Taipei",
            "-0648+03917 Africa/Dar_es_Salaam", "+5026+03031 Europe/Kyiv",
            "+0019+03225 Africa/Kampala", "+2813-17722 Pacific/Midway",
            "+1917+16637 Pacific/Wake", "+404251-0740023 America/New_York",
            "+421953-0830245 America/Detroit", "+381515-0854534 America/Kentucky/Louisville",
            "+364947-0845057 America/Kentucky/Monticello",
            "+394606-0860929 America/Indiana/Indianapolis",
            "+384038-0873143 America/Indiana/Vincennes",
            "+410305-0863611 America/Indiana/Winamac", "+382232-0862041 America/Indiana/Marengo",
            "+382931-0871643 America/Indiana/Petersburg",
            "+384452-0850402 America/Indiana/Vevay", "+415100-0873900 America/Chicago",
            "+375711-0864541 America/Indiana/Tell_City", "+411745-0863730 America/Indiana/Knox",
            "+450628-0873651 America/Menominee", "+470659-1011757 America/North_Dakota/Center",
            "+465042-1012439 America/North_Dakota/New_Salem",
            "+471551-1014640 America/North_Dakota/Beulah", "+394421-1045903 America/Denver",
            "+433649-1161209 America/Boise", "+332654-1120424 America/Phoenix",
            "+340308-1181434 America/Los_Angeles", "+611305-1495401 America/Anchorage",
            "+581807-1342511 America/Juneau", "+571035-1351807 America/Sitka",
            "+550737-1313435 America/Metlakatla", "+593249-1394338 America/Yakutat",
            "+643004-1652423 America/Nome", "+515248-1763929 America/Adak",
            "+211825-1575130 Pacific/Honolulu", "-345433-0561245 America/Montevideo",
            "+3940+06648 Asia/Samarkand", "+4120+06918 Asia/Tashkent",
            "+415408+0122711 Europe/Vatican", "+1309-06114 America/St_Vincent",
            "+1030-06656 America/Caracas", "+1827-06437 America/Tortola",
            "+1821-06456 America/St_Thomas", "+1045+10640 Asia/Ho_Chi_Minh",
            "-1740+16825 Pacific/Efate", "-1318-17610 Pacific/Wallis",
            "-1350-17144 Pacific/Apia", "+1245+04512 Asia/Aden", "-1247+04514 Indian/Mayotte",
            "-2615+02800 Africa/Johannesburg", "-1525+02817 Africa/Lusaka",
            "-1750+03103 Africa/Harare",
            // Further cities in zones that cover a large area, where the one reference city
            // above is far from much of the zone.
            "+2837+07713 Asia/Kolkata", "+1905+07253 Asia/Kolkata", "+1258+07735 Asia/Kolkata",
            "+1305+08016 Asia/Kolkata", "+1723+07829 Asia/Kolkata", "+2301+07234 Asia/Kolkata",
            "+2651+08057 Asia/Kolkata", "+3044+07647 Asia/Kolkata", "+3244+07452 Asia/Kolkata",
            "+2655+07547 Asia/Kolkata", "+2109+07905 Asia/Kolkata", "+2535+08508 Asia/Kolkata",
            "+2608+09144 Asia/Kolkata", "+0831+07656 Asia/Kolkata", "+1518+07407 Asia/Kolkata",
            "+2018+08549 Asia/Kolkata", "+3954+11624 Asia/Shanghai", "+3034+10404 Asia/Shanghai",
            "+2308+11316 Asia/Shanghai", "+3420+10856 Asia/Shanghai",
            "+4548+12632 Asia/Shanghai", "+4349+12519 Asia/Shanghai",
            "+4148+12326 Asia/Shanghai", "+2502+10243 Asia/Shanghai",
            "+3604+10350 Asia/Shanghai", "+3855+12136 Asia/Shanghai",
            "+3604+12023 Asia/Shanghai", "+2934+10633 Asia/Shanghai",
            "+2249+10819 Asia/Shanghai", "+2939+09110 Asia/Shanghai",
            "+3637+10147 Asia/Shanghai", "+4050+11145 Asia/Shanghai",
            "+3828+10616 Asia/Shanghai", "+3035+11419 Asia/Shanghai",
            "+4459-09316 America/Chicago", "+3906-09435 America/Chicago",
            "+3610-08647 America/Chicago", "+3838-09012 America/Chicago",
            "+3509-09003 America/Chicago", "+4116-09556 America/Chicago",
            "+3528-09731 America/Chicago", "+2925-09829 America/Chicago",
            "+3016-09744 America/Chicago", "+4302-08755 America/Chicago",
            "+3331-08648 America/Chicago", "+4653-09647 America/Chicago",
            "+4333-09644 America/Chicago", "+3741-09720 America/Chicago",
            "+3218-09011 America/Chicago", "+4135-09337 America/Chicago",
            "+3445-09217 America/Chicago", "+3946-08610 America/Indiana/Indianapolis",
            "+4130-08141 America/New_York", "+3558-08355 America/New_York",
            "+2757-08228 America/New_York", "+3020-08140 America/New_York",
            "+3906-08431 America/New_York", "+3815-08546 America/Kentucky/Louisville",
            "+3651-07559 America/New_York", "+4303-07609 America/New_York",
            "+3944-10459 America/Denver", "+4635-11202 America/Denver",
            "+4108-10449 America/Denver", "+3221-10646 America/Denver",
            "+4405-10314 America/Denver", "+3146-10629 America/Denver",
            "+4337-11612 America/Boise", "+3213-11058 America/Phoenix",
            "+4740-11726 America/Los_Angeles", "+3835-12129 America/Los_Angeles",
            "+3932-11949 America/Los_Angeles", "+6113-14954 America/Anchorage",
            "+2119-15752 Pacific/Honolulu", "+5103-11404 America/Edmonton",
            "+5208-10640 America/Regina", "+5027-10437 America/Regina",
            "+4525-07542 America/Toronto", "+4649-07113 America/Toronto",
            "+4439-06335 America/Halifax", "+4734-05243 America/St_Johns",
            "+2040-10321 America/Mexico_City", "+2110-08651 America/Cancun",
            "+3231-11702 America/Tijuana", "+2904-11058 America/Hermosillo",
            "+5956+03020 Europe/Moscow", "+5620+04400 Europe/Moscow",
            "+5547+04907 Europe/Moscow", "+4714+03943 Europe/Moscow",
            "+5443+02031 Europe/Kaliningrad", "+5312+05009 Europe/Samara",
            "+5459+07322 Asia/Omsk", "+5601+09252 Asia/Krasnoyarsk", "+5217+10417 Asia/Irkutsk",
            "+4307+13153 Asia/Vladivostok", "+3133+07420 Asia/Karachi",
            "+3341+07303 Asia/Karachi", "+4304+14121 Asia/Tokyo", "+3441+13530 Asia/Tokyo",
            "+3335+13024 Asia/Tokyo", "+3511+12905 Asia/Seoul", "-0715+11245 Asia/Jakarta",
            "-0655+10737 Asia/Jakarta", "+0335+09840 Asia/Jakarta", "-0839+11513 Asia/Makassar",
            "+1603+10812 Asia/Ho_Chi_Minh", "-1547-04753 America/Sao_Paulo",
            "-1955-04356 America/Sao_Paulo", "-3002-05114 America/Sao_Paulo",
            "-2526-04916 America/Sao_Paulo", "-1258-03830 America/Bahia",
            "-0344-03831 America/Fortaleza", "-0803-03453 America/Recife",
            "-3125-06411 America/Argentina/Cordoba", "-3253-06850 America/Argentina/Mendoza",
            "-3517+14908 Australia/Sydney", "-4253+14720 Australia/Hobart",
            "-1228+13050 Australia/Darwin", "-1916+14649 Australia/Brisbane",
            "-4332+17238 Pacific/Auckland", "-3355+01825 Africa/Johannesburg",
            "-2952+03101 Africa/Johannesburg", "+0904+00729 Africa/Lagos",
            "+1200+00831 Africa/Lagos", "+2129+03911 Asia/Riyadh", "+2625+05005 Asia/Riyadh",
            "+3825+02708 Europe/Istanbul", "+3956+03252 Europe/Istanbul",
            "+3654+03042 Europe/Istanbul", "+3345-08423 America/New_York",
            "+3205-08105 America/New_York", "+3400-08102 America/New_York",
            "+2832-08123 America/New_York", "+3026-08417 America/New_York",
            "+4244-08434 America/Detroit", "+4258-08540 America/Detroit",
            "+4301-08341 America/Detroit", "+4629-08421 America/Toronto",
            "+4823-08915 America/Thunder_Bay", "+4105-08508 America/Indiana/Indianapolis",
            "+3706-11335 America/Denver", "+3834-10933 America/Denver",
            "+4403-12305 America/Los_Angeles", "+4220-12252 America/Los_Angeles",
            "+4048-12410 America/Los_Angeles", "+4953-11930 America/Vancouver",
            "+5355-12245 America/Vancouver", "+5040-12020 America/Vancouver",
            "+6043-13504 America/Whitehorse", "+5331-11331 America/Edmonton",
            "+5818-13425 America/Juneau", "+6450-14743 America/Anchorage",
            "-2342+13353 Australia/Darwin", "-2044+13929 Australia/Brisbane",
            "-3229+13746 Australia/Adelaide", "-3045+12128 Australia/Perth",
            "+4713-00133 Europe/Paris", "+4823-00429 Europe/Paris", "+4450-00035 Europe/Paris",
            "+4950+02402 Europe/Kyiv", "+4855+02443 Europe/Kyiv", "+4828+03503 Europe/Kyiv",
            "+3618+05936 Asia/Tehran", "+3805+04617 Asia/Tehran", "+1847+09859 Asia/Bangkok",
            "+0701+10028 Asia/Bangkok", "+2102+10551 Asia/Bangkok",
            "+0525+10020 Asia/Kuala_Lumpur", "+2613+12741 Asia/Tokyo", "+4314+07653 Asia/Almaty",
            "+3610-11508 America/Los_Angeles", "+5140+03911 Europe/Moscow",
            "+3138+07452 Asia/Kolkata"
    };

    /**
     * Holds the table's positions as unit vectors, built once by points(); sPoints[i] is the
     * position of ZONES[i], so the index found in the search selects the id. It is null until the
     * first lookup and is only read or written inside the synchronized points(). Concurrent first
     * calls therefore parse the table once, and no caller sees a half-filled array.
     */
    private static double[][] sPoints;

    /**
     * The id of the zone nearest to the point, for TimeZone.getTimeZone; e.g. (48.85, 2.35) gives
     * "Europe/Paris".
     */
    public static String latLngToTimezoneString(double lat, double lng) {
        // Every call after the first reuses the cached vectors. A lookup is then one pass over the
        // table with three subtractions and a sum of squares per entry; the only trigonometry is
        // for the query point itself.
        double[][] points = points();
        // The query point goes through the same conversion as the table, so both sides are
        // compared in one frame. Longitudes need no normalising: 179.9 and -179.9 give vectors a
        // few kilometres apart, so a point by the antimeridian finds neighbours on both sides. At
        // either pole the longitude has no practical effect.
        double[] p = unitVector(lat, lng);
        // The search starts at entry 0, with nearestDistance above any real value. Squared chords
        // between unit vectors lie between 0 and 4, so the first entry always replaces the start
        // value. If lat or lng is NaN, every distance is NaN, no comparison holds and entry 0,
        // Europe/Andorra, is returned.
        int nearest = 0;
        double nearestDistance = Double.MAX_VALUE;
        // A plain linear scan: the table is neither sorted nor indexed, so its order matters only
        // when two entries are equally close.
        for (int i = 0; i < points.length; i++) {
            double dx = points[i][0] - p[0];
            double dy = points[i][1] - p[1];
            double dz = points[i][2] - p[2];
            // This is the squared straight-line (chord) distance through the globe. For two unit
            // vectors at angle t it equals 2 - 2cos t, which rises steadily from 0 to 180 degrees,
            // so the smallest chord is also the smallest great-circle distance, without acos or
            // sqrt. Example: Paris (48.85, 2.35) is about (0.658, 0.027, 0.753). The Europe/Paris
            // entry (48.867, 2.333) lies about 2 km away, a squared chord on the order of 1e-7,
            // far below Brussels or London.
            double distance = dx * dx + dy * dy + dz * dz;
            // Strict less-than keeps the earliest entry on a tie. A repeated entry lower in the
            // table therefore never displaces the first copy, and the extra cities at the end win
            // only when they are strictly closer than every reference city.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        // Drops the coordinates and the separating space. For "+4852+00220 Europe/Paris",
        // indexOf(' ') is 11, so the id starts at 12 and "Europe/Paris" is returned. Everything
        // after the first space is kept, so ids with slashes or underscores come back whole.
        return ZONES[nearest].substring(ZONES[nearest].indexOf(' ') + 1);
    }

    /**
     * Builds the vector table lazily on the first lookup. The method is synchronized on the class,
     * so a second thread calling during the build waits and then gets the finished array instead
     * of starting its own.
     */
    private static synchronized double[][] points() {
        if (sPoints == null) {
            // The array is filled locally and handed to sPoints only after the loop, so the cache
            // is never seen half-built. An exception from a malformed entry leaves sPoints null,
            // and the next call tries again.
            double[][] points = new double[ZONES.length][];
            for (int i = 0; i < ZONES.length; i++) {
                // The text before the first space is the coordinate pair, for example
                // "+513030-0000731" for Europe/London; the id after the space is not needed here.
                String coordinates = ZONES[i].substring(0, ZONES[i].indexOf(' '));
                // The longitude starts at the second sign: +DDMM+DDDMM or +DDMMSS+DDDMMSS.
                int split = Math.max(coordinates.lastIndexOf('+'), coordinates.lastIndexOf('-'));
                // The latitude has two degree digits and the longitude three. For
                // "+513030-0000731" the later sign is the '-' at index 7, so the parts are
                // "+513030" and "-0000731". degrees gives 51 + 30/60 + 30/3600 = 51.5083 and -(0 +
                // 7/60 + 31/3600) = -0.1253. With two '+' signs, as in "+4852+00220",
                // lastIndexOf('+') is 5 and lastIndexOf('-') is -1, so max still picks 5.
                points[i] = unitVector(degrees(coordinates.substring(0, split), 2), degrees(coordinates.substring(split), 3));
            }
            sPoints = points;
        }
        return sPoints;
    }

    /**
     * Degrees of a signed ISO 6709 value with degreeDigits digits of degrees, then minutes and
     * optionally seconds.
     */
    private static double degrees(String value, int degreeDigits) {
        // The sign is always the first character, and anything but '-' counts as positive. Only
        // the digits after it reach parseInt, so they are read as plain unsigned integers.
        double sign = value.charAt(0) == '-' ? -1 : 1;
        String digits = value.substring(1);
        // Degrees are the first degreeDigits digits and minutes the next two, divided by 60.0 so
        // the fraction survives. Example: Sydney's "-3352+15113" gives degrees("-3352", 2) = -(33
        // + 52/60) = -33.8667 and degrees("+15113", 3) = 151 + 13/60 = 151.2167. A field shorter
        // than degreeDigits + 2 digits makes substring throw, and non-digits make parseInt throw
        // NumberFormatException.
        double result = Integer.parseInt(digits.substring(0, degreeDigits))
                + Integer.parseInt(digits.substring(degreeDigits, degreeDigits + 2)) / 60.0;
        // Only the forms with seconds have digits left over. For example, "0393524" from
        // Antarctica/Syowa's longitude is 039 degrees, 35 minutes and 24 seconds: 39 + 35/60 +
        // 24/3600 = 39.59. Everything after the minutes is parsed at once as seconds.
        if (digits.length() > degreeDigits + 2) {
            result += Integer.parseInt(digits.substring(degreeDigits + 2)) / 3600.0;
        }
        // The sign is applied once to the whole sum, so degrees, minutes and seconds all share it:
        // -3352 means -(33 + 52/60), not -33 + 52/60.
        return sign * result;
    }

    /**
     * Maps a latitude and longitude in degrees to a point on the unit sphere, with x toward 0°N
     * 0°E, y toward 0°N 90°E and z toward the North Pole. The vector always has length 1, which is
     * what makes the squared distance in the search equal 2 - 2cos of the angle between the
     * points.
     */
    private static double[] unitVector(double lat, double lng) {
        double phi = Math.toRadians(lat);
        double lambda = Math.toRadians(lng);
        // Examples: (0, 0) gives (1, 0, 0), and (0, 90) gives about (0, 1, 0), since cos of 90° in
        // radians is not exactly 0 in floating point. (90, any) gives about (0, 0, 1). The Paris
        // point (48.85, 2.35) gives about (0.658, 0.027, 0.753).
        return new double[]{Math.cos(phi) * Math.cos(lambda), Math.cos(phi) * Math.sin(lambda), Math.sin(phi)};
    }
}
