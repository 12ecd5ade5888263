#!/usr/bin/env bash
# STAND-IN for the Office 365 Exchange tool (not part of the program). Copy it to the path the
# service runs: <bin>\Office365\Arcserve.Office365.Exchange.DataProtect.Tool.exe. It reads the data
# file beside it, <bin>\Office365\Office365Tool.data, one record a line,
# fields separated by '|':
#   logon|<domain>|<user>|<password>          Windows account the tool may run as ('.' = local)
#   admin|<user>|<password>                   Office 365 admin account
#   unhandled|<user>|<message>                the tool breaks on this admin account
#   mailbox|<admin user>|<email>|<display name>
#   publicfolder|<admin user>|<email>|<display name>   listed with -IncludePublicFolder:1 only
# and prints the tool's UTF-8 XML result on stdout. A line with '|' in a field is not supported.
data="${0%\\*}\\Office365Tool.data"
unquote() { sed -e 's/\(\\*\)\1\\"/\1"/g' <<<"$1"; }
xml() { sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g' <<<"$1"; }
for arg in "$@"; do
  case "$arg" in
    -JobType:*) job="${arg#*:}" ;;
    -AdminUserName:*) admin="$(unquote "${arg#*:}")" ;;
    -AdminPassword:*) adminpwd="$(unquote "${arg#*:}")" ;;
    -LogonUser:*) logonuser="$(unquote "${arg#*:}")" ;;
    -LogonPassword:*) logonpwd="$(unquote "${arg#*:}")" ;;
    -LogonDomain:*) logondomain="$(unquote "${arg#*:}")" ;;
    -IncludePublicFolder:*) publicfolder="${arg#*:}" ;;
  esac
done
result() {
  printf '<?xml version="1.0" encoding="UTF-8"?>\n<Result>\n<Status>%s</Status>\n<Message>%s</Message>\n' "$1" "$(xml "$2")"
  if [ -n "$3" ]; then printf '<Mailboxes>\n%s</Mailboxes>\n' "$3"; fi
  printf '</Result>\n'
  exit 0
}
[ -r "$data" ] || result UnhandledError "Data file $data not found."
lower() { tr '[:upper:]' '[:lower:]' <<<"$1"; }
logon=no; known=no; adminok=no; broken=""; mailboxes=""
while IFS='|' read -r kind a b c; do
  case "$kind" in
    logon) [ "$(lower "$a")" = "$(lower "$logondomain")" ] && [ "$(lower "$b")" = "$(lower "$logonuser")" ] \
             && [ "$c" = "$logonpwd" ] && logon=yes ;;
    admin) if [ "$(lower "$a")" = "$(lower "$admin")" ]; then known=yes; [ "$b" = "$adminpwd" ] && adminok=yes; fi ;;
    unhandled) [ "$(lower "$a")" = "$(lower "$admin")" ] && broken="$b" ;;
    mailbox|publicfolder)
      if [ "$(lower "$a")" = "$(lower "$admin")" ] && { [ "$kind" = mailbox ] || [ "$publicfolder" = 1 ]; }; then
        mailboxes+="<Mailbox><EmailAddress>$(xml "$b")</EmailAddress><DisplayName>$(xml "$c")</DisplayName></Mailbox>"$'\n'
      fi ;;
  esac
done < "$data"
[ "$logon" = yes ] || result Failure "Logon failure for $logondomain\\$logonuser: unknown user name or bad password."
[ -z "$broken" ] || result UnhandledError "$broken"
[ "$known" = yes ] || result UnhandledError "The account $admin was not found."
[ "$adminok" = yes ] || result Failure "The user name or password of $admin is incorrect."
case "$job" in
  GetAllMailbox) result Success "" "$mailboxes" ;;
  ValidateUser) result Success "" ;;
  *) result UnhandledError "Unknown job type $job." ;;
esac
