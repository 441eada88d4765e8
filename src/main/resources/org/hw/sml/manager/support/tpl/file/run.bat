@echo off
rem ${tpl.serverContextPath} (port ${tpl.serverPort})
cd /d "%~dp0.."
java %JAVA_OPTS% -cp "lib/*" org.zalbevo.Main conf/sml.properties
