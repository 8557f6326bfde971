#!/usr/bin/env bash
# The tests' own local network (root, iproute2): network namespace wf-lan at 10.77.0.1 and this
# machine's end of a veth pair at 10.77.0.2/24, so the sweep has a site-local /24 whose traffic
# never leaves the machine.   scripts/test-lan.sh up|down
set -euo pipefail
case "${1:-up}" in
  up)
    if ! ip netns list | grep -qw wf-lan; then
      ip netns add wf-lan
      ip link add wf-host type veth peer name wf-lan0 netns wf-lan
      ip addr add 10.77.0.2/24 dev wf-host
      ip link set wf-host up
      ip -n wf-lan addr add 10.77.0.1/24 dev wf-lan0
      ip -n wf-lan link set wf-lan0 up
      ip -n wf-lan link set lo up
    fi ;;
  down)
    ip netns del wf-lan 2>/dev/null || true
    ip link del wf-host 2>/dev/null || true ;;
esac
