# Installateur NCC pour RouterOS 7.20 ou plus récent.
# L'appli place avant ce texte « :local gw » (adresse du routeur sur le WiFi du téléphone) et
# « :local phone » (adresse du téléphone). L'état se lit dans la globale fenladorWifi :
# internet, hotspot, installation, puis fini, ou erreur:<code>.
:global fenladorWifi "internet"

:local lan ""
:foreach a in=[/ip address find where !disabled] do={
    :local address [/ip address get $a address]
    :if ([:pick $address 0 [:find $address "/"]] = $gw) do={ :set lan [/ip address get $a interface] }
}
:if ($lan = "") do={ :set fenladorWifi "erreur:adresse_routeur_introuvable"; :error "adresse_routeur_introuvable" }

:if ([/ping 1.1.1.1 count=3] = 0 && [/ping 8.8.8.8 count=3] = 0) do={
    :set fenladorWifi "erreur:internet_absent (ping)"; :error "internet_absent"
}

:set fenladorWifi "hotspot"
:local dhcp [/ip dhcp-server find where interface=$lan]
:if ([:len $dhcp] = 0) do={ :set fenladorWifi "erreur:dhcp_absent"; :error "dhcp_absent" }
:local pool [/ip dhcp-server get [:pick $dhcp 0] address-pool]
:if ($pool = "" || $pool = "static-only") do={ :set fenladorWifi "erreur:dhcp_sans_plage"; :error "dhcp_sans_plage" }
:if ([:len [/ip hotspot find where interface=$lan]] = 0) do={
    /ip hotspot profile add name=ncc hotspot-address=$gw login-by=http-chap
    /ip hotspot add name=ncc interface=$lan address-pool=$pool profile=ncc disabled=no
}
# Le téléphone qui installe garde son accès.
/ip hotspot ip-binding add address=$phone type=bypassed comment=ncc

:set fenladorWifi "installation"
:onerror e in={
    /tool fetch url="https://updates.example/owner/app/ncc.rsc" dst-path=ncc.rsc
} do={ :set fenladorWifi "erreur:installation_echouee ($e)"; :error "installation_echouee" }
:onerror e in={ /import file-name=ncc.rsc } do={ :set fenladorWifi ("erreur:import_refuse: " . $e); :error "import_refuse" }
/file remove ncc.rsc

:set fenladorWifi "fini"
