# Loads the TV page in headless chromium against the API stand-in, stubs/api.py.
cd "$(dirname "$0")/../.."
port=$((20000 + RANDOM % 20000)) passed=0
python3 stubs/api.py $port 2>/dev/null &
trap "kill $!" EXIT
sleep 1
for want in "kbh-0001 Masjid Al-Ikhlas" "kbh-0001 Maghrib 18:02" "xyz-9 >xyz-9<"; do
  chromium --headless --no-sandbox --disable-gpu --disable-background-networking --user-data-dir="$(mktemp -d)" --virtual-time-budget=5000 \
    --dump-dom "file://$PWD/src/main/assets/tv/index.html?d=${want%% *}&api=http://127.0.0.1:$port" 2>/dev/null |
    grep -q "${want#* }" && ((++passed)) || echo "FAIL: ${want%% *} shows no ${want#* }"
done
echo "page: $passed passed, $((3 - passed)) failed"
((passed == 3))
