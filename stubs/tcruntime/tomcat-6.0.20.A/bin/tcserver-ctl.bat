@echo off
rem Stand-in for the installation's instance control script on Windows; not run here.
set INSTALL_BASE=placeholder
set server_name=default
echo Usage: %0 status
exit /b 1
