#!/bin/bash
# Starts Debian's smbd on 127.0.0.1:445 with stubs/samba/smb.conf (share "fiscal", folder
# $CLOUD2ECR_SMB_DIR/fiscal, default /tmp/cloud2ecr-smb/fiscal), user root, password standin
# (SharedFileUsername/SharedFilePassword). Does nothing when it already runs. Needs root (port 445)
# and the samba package. Prints the share folder.
set -e
RUN="${CLOUD2ECR_SMB_DIR:-/tmp/cloud2ecr-smb}"
HERE="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$RUN/run" "$RUN/lock" "$RUN/state" "$RUN/cache" "$RUN/private" "$RUN/ncalrpc" "$RUN/fiscal"
chmod 0777 "$RUN/fiscal"
sed "s#@RUN@#$RUN#g" "$HERE/smb.conf" > "$RUN/smb.conf"
if [ -f "$RUN/run/smbd.pid" ] && kill -0 "$(cat "$RUN/run/smbd.pid")" 2>/dev/null; then
  echo "$RUN/fiscal"; exit 0
fi
printf 'standin\nstandin\n' | smbpasswd -c "$RUN/smb.conf" -a -s root >/dev/null
/usr/sbin/smbd -D -s "$RUN/smb.conf"
for i in $(seq 1 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then echo "$RUN/fiscal"; exit 0; fi
  sleep 0.2
done
echo "smbd did not start; see $RUN/log.smbd" >&2
exit 1
