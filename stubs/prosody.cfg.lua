-- Prosody (Debian's XMPP server) for the app's chat on 127.0.0.1:5222, without TLS; stubs/start.sh starts it.
run_as_root = true
pidfile = "/tmp/sanskriti-stubs/prosody.pid"
data_path = "/tmp/sanskriti-stubs/data"
certificates = "/tmp/sanskriti-stubs/certs"
log = { info = "*console" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
VirtualHost "localhost"
