#!/usr/bin/env bash
# Starts or stops the local Redis that the project runs against, on 127.0.0.1 only:
# master1 on 6379 with its replica on 6381, master2 on 6380, and one sentinel on 26379
# that monitors both masters. Config, logs and data are written anew to .redis-local/.
# Usage: scripts/redis-local.sh start|stop
set -eu
cd "$(dirname "$0")/.."
DIR="$PWD/.redis-local"
PASS=welvitor-local

server() { # name port [replicaof-port]
    cat > "$DIR/$1.conf" <<CONF
bind 127.0.0.1
port $2
daemonize yes
dir $DIR
pidfile $DIR/$1.pid
logfile $DIR/$1.log
dbfilename $1.rdb
save ""
requirepass $PASS
masterauth $PASS
${3:+replicaof 127.0.0.1 $3}
CONF
    redis-server "$DIR/$1.conf"
}

wait_for() { # text port command... : waits until the command's answer on that port holds the text
    local text=$1 port=$2; shift 2
    for _ in $(seq 50); do
        redis-cli -p "$port" -a "$PASS" --no-auth-warning "$@" 2>/dev/null | grep -q "$text" && return 0
        sleep 0.2
    done
    echo "redis-local: no answer on port $port" >&2
    return 1
}

case "${1:-}" in
start)
    rm -rf "$DIR" && mkdir -p "$DIR"
    server master1 6379
    server master2 6380
    server master1-replica 6381 6379
    {
        echo "bind 127.0.0.1"
        echo "port 26379"
        echo "daemonize yes"
        echo "dir $DIR"
        echo "pidfile $DIR/sentinel.pid"
        echo "logfile $DIR/sentinel.log"
        for m in "master1 6379" "master2 6380"; do
            set -- $m
            echo "sentinel monitor $1 127.0.0.1 $2 1"
            echo "sentinel auth-pass $1 $PASS"
            echo "sentinel down-after-milliseconds $1 3000"
            echo "sentinel failover-timeout $1 10000"
        done
    } > "$DIR/sentinel.conf"
    redis-sentinel "$DIR/sentinel.conf"
    wait_for master_link_status:up 6381 info replication
    wait_for PONG 6380 ping
    wait_for 127.0.0.1 26379 sentinel get-master-addr-by-name master2
    echo "redis-local: started in $DIR"
    ;;
stop)
    for pid in "$DIR"/*.pid; do
        [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
    done
    sleep 1
    echo "redis-local: stopped"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
